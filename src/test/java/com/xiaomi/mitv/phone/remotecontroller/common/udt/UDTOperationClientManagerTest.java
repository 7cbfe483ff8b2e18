package com.xiaomi.mitv.phone.remotecontroller.common.udt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.tv.TvStandIn;

/** Topic publish and subscribe of UDTOperationClientManager with the TV stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UDTOperationClientManagerTest {

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private UDTOperationClientManager manager;
    private int id;

    @Before
    public void setUp() throws Exception {
        TvStandIn.start();
        manager = new UDTOperationClientManager(RuntimeEnvironment.getApplication(), 1027);
        manager.onActivityCreate();
        id = manager.getMilinkOperationManagerID();
        manager.registerCallback(id, new UDTOperationClientManagerImpl.MilinkOperationListener() {
            public void onReceiveMessage(String topic, boolean isRaw, byte[] data) {
                events.add(topic + " " + new String(data, StandardCharsets.UTF_8));
            }

            public void onCommandResult(int command, int result) {
                events.add("result " + command + ":" + result);
            }
        });
        assertEquals("result 0:0", next());
    }

    @After
    public void tearDown() {
        manager.onActivityDestroy();
    }

    private String next() throws InterruptedException {
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return events.poll();
    }

    @Test
    public void aPublishedRequestIsAcknowledgedAndTheTvsAnswerReachesTheSubscriber() throws Exception {
        Thread.sleep(300);
        manager.createConnections("127.0.0.1");
        for (int i = 0; i < 100 && !manager.isUdtCtrlConnect(); i++) Thread.sleep(50);
        assertTrue(manager.isUdtCtrlConnect());

        manager.subscribe(id, "Native/Operation/RESP");
        manager.sendControl(id, "Native/Operation/REQ", "{\"ssid\":\"ShenQi_0123456789\"}".getBytes(StandardCharsets.UTF_8));
        StringBuilder seen = new StringBuilder();
        for (String e = next(); e != null; e = next()) seen.append(e).append('|');
        String both = seen.toString();
        assertTrue(both, both.contains("result 2:0"));
        assertTrue(both, both.contains("Native/Operation/RESP {\"result\":0,\"request\":\"{\\\"ssid\\\":\\\"ShenQi_0123456789\\\"}\"}"));
    }

    @Test
    public void publishingWithoutALinkFails() throws Exception {
        manager.sendControl(id, "Native/Operation/REQ", "{}".getBytes(StandardCharsets.UTF_8));
        assertEquals("result 2:" + UDTOperationClientManagerImpl.ERROR_INTERNAL_ERROR, next());
    }
}
