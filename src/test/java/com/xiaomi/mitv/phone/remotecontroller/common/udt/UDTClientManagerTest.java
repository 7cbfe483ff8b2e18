package com.xiaomi.mitv.phone.remotecontroller.common.udt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.xiaomi.mitv.socialtv.common.util.TypeConverter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.tv.TvStandIn;

/** UDT method calls of UDTClientManager to the TV stand-in on 6093. */
@RunWith(RobolectricTestRunner.class)
public class UDTClientManagerTest {

    /** One call's outcome: "ok <result>" (payload length) or "failed <message>". */
    static class Outcome implements UDTClientManagerImpl.UDTCallBack {
        volatile String text;
        volatile byte[] payload;

        public void onSuccess(JSONObject result, byte[] data) {
            payload = data;
            text = "ok " + result;
        }

        public void onFailed(JSONObject error, String message) {
            text = "failed " + message;
        }

        public void onProgressUpdate(int progress, int total) {
        }

        String await() throws InterruptedException {
            for (int i = 0; i < 100 && text == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            return text;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private UDTClientManager manager;

    @Before
    public void setUp() throws Exception {
        TvStandIn.start();
        manager = new UDTClientManager(context);
        manager.onActivityCreate();
    }

    @After
    public void tearDown() {
        manager.onActivityDestroy();
    }

    private void connect() throws InterruptedException {
        Thread.sleep(300);
        manager.createConnections(TypeConverter.ipToInt("127.0.0.1"));
        for (int i = 0; i < 100 && !(manager.isUdtCtrlConnect() && manager.isUdtDataConnect()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("udt links up", manager.isUdtCtrlConnect() && manager.isUdtDataConnect());
    }

    @Test
    public void methodCallsReachTheTvAndRepliesComeBack() throws Exception {
        connect();
        // calls in flight together each get their own reply
        Outcome home = new Outcome();
        Outcome intent = new Outcome();
        Outcome top = new Outcome();
        manager.getMethodInvoker().longPressHome(home);
        manager.getMethodInvoker().sendIntent(intent, "android.intent.action.HOME_USER_CENTER");
        manager.getMethodInvoker().getTopExecutingPackageName(top);
        assertEquals("ok {}", home.await());
        assertEquals("ok {}", intent.await());
        assertTrue(top.await(), top.text.startsWith("ok ") && top.text.contains("\"packageName\":\"com."));

        Outcome shot = new Outcome();
        manager.getMethodInvoker().screenshot(shot);
        assertTrue(shot.await().startsWith("ok"));
        assertEquals(0x89, shot.payload[0] & 0xff);
    }

    @Test
    public void failuresComeBackAsFailures() throws Exception {
        Outcome offline = new Outcome();
        manager.getMethodInvoker().longPressHome(offline);
        assertEquals("failed udt is not connectting", offline.await());

        connect();
        Outcome nothingPlays = new Outcome();
        manager.getMethodInvoker().getShareInfo(nothingPlays);
        assertEquals("failed nothing playing", nothingPlays.await());

        // a signed call needs the native checkapp-jni library, which can't be had: the call fails
        // (at the latest when its 15 s wait for a reply runs out)
        Outcome signed = new Outcome();
        manager.getMethodInvoker().uninstallApp(signed, "com.example.app", true, "");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(signed.await(), signed.text.startsWith("failed "));
    }

    @Test
    public void cancellingAnAnsweredCallLeavesTheOthersTimeout() throws Exception {
        connect();
        Outcome home = new Outcome();
        String homeId = manager.getMethodInvoker().longPressHome(home);
        assertEquals("ok {}", home.await());

        // a signed call gets no reply (see above): it must fail when its wait runs out
        Outcome silent = new Outcome();
        manager.getMethodInvoker().uninstallApp(silent, "com.example.app", true, "");
        manager.cancelInvoker(homeId);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals("failed time out", silent.await());
    }
}
