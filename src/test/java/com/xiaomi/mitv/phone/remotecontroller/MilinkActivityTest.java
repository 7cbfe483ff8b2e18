package com.xiaomi.mitv.phone.remotecontroller;

import static com.xiaomi.mitv.phone.tvassistant.RcTestEnv.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.phone.remotecontroller.airkan.AirkanClient;
import com.xiaomi.mitv.phone.remotecontroller.ui.remoteinput.RemoteInputPopup;
import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.tv.TvStandIn;

/**
 * MilinkActivity, the base of the app's screens, with the Airkan service, the RC client service
 * and discovery bound as the app binds them: the TV list, connecting, the message callback,
 * powering a TV on, and the text-input popup on the RC link's IME.
 */
@RunWith(RobolectricTestRunner.class)
public class MilinkActivityTest {

    /** A screen with nothing of its own. */
    public static class Screen extends MilinkActivity {
    }

    /** A screen that asks for the bound TVs before the Airkan service is bound. */
    public static class BinderScreen extends MilinkActivity {
        final List<List<ParcelDeviceData>> lists = new CopyOnWriteArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setDeviceSelectionListener(new AirkanClient.DeviceSelectionListener() {
                public void onDeviceSelected(ParcelDeviceData device) {}
                public void onDeviceListUpdated(List<ParcelDeviceData> devices) { lists.add(devices); }
            });
        }
    }

    private final RcTestEnv env = new RcTestEnv();

    @Before
    public void setUp() throws Exception {
        env.setUp();
    }

    @After
    public void tearDown() {
        env.tearDown();
    }

    private Screen start() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private Screen connected(List<String> names) throws InterruptedException {
        Screen screen = start();
        screen.setMessageCallback(names::add);
        assertTrue("the TV is listed", until(() -> screen.getAvailableDevices() != null && !screen.getAvailableDevices().isEmpty()));
        screen.setDeviceActive("127.0.0.1", true);
        assertTrue("connected", until(screen::isConnected));
        return screen;
    }

    @Test
    public void listsTheTvConnectsItAndTellsTheMessageCallback() throws Exception {
        List<String> names = new CopyOnWriteArrayList<>();
        Screen screen = connected(names);
        ParcelDeviceData tv = screen.getAvailableDevices().get(0);
        assertEquals(TvStandIn.STATE.name, tv.name);
        assertTrue(names.toString(), until(() -> names.contains(TvStandIn.STATE.name)));
        assertEquals(TvStandIn.STATE.mac, screen.getConnectedMac());
        assertNotNull(screen.getUdtManager());

        // keys of the phone go over the RC link
        screen.getKeyEventManager().volumeUp();
        assertTrue(until(() -> TvStandIn.STATE.rcLog.contains("key 24 up")));
    }

    @Test
    public void wakesAnOfflineTvByWakeOnLan() throws Exception {
        Screen screen = start();
        assertNotNull("the Airkan service is bound", screen.getDeviceManager());
        ParcelDeviceData tv = new ParcelDeviceData("Living room TV", "tv", "127.0.0.1", "", 600,
                "02:00:00:00:06:00", "00000001", 1);
        tv.usingMac = "02:00:00:00:06:00";
        tv.miVersion = "1.3.6";
        DatagramPacket packet = powerOn(screen, tv);
        byte[] d = packet.getData();
        assertEquals(0xff, d[0] & 0xff);
        assertEquals("02:00:00:00:06:00", String.format("%02x:%02x:%02x:%02x:%02x:%02x", d[6], d[7], d[8], d[9], d[10], d[11]));
    }

    /** Powers the TV on from the screen and returns the magic packet that went out. */
    private static DatagramPacket powerOn(Screen screen, ParcelDeviceData tv) throws Exception {
        // the broadcast address setting points the magic packets at a listener of this test
        System.setProperty("tvassistant.wol.address", "127.0.0.7");
        try (DatagramSocket listener = new DatagramSocket(new InetSocketAddress("127.0.0.7", 40000))) {
            listener.setSoTimeout(5000);
            screen.powerOnDevice(tv, false);
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            listener.receive(packet);
            assertEquals(102, packet.getLength());
            return packet;
        } finally {
            System.setProperty("tvassistant.wol.address", "127.0.0.1");
        }
    }

    @Test
    public void theInputPopupFollowsTheTvsTextField() throws Exception {
        Screen screen = connected(new CopyOnWriteArrayList<>());
        RemoteInputPopup popup = new RemoteInputPopup(screen, true);
        popup.registerListener();
        TvStandIn.STATE.imeText = "mov";

        // the TV's search box opens: the popup shows its text and the phone takes the IME
        screen.getConnection().sendKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER), "");
        screen.getConnection().sendKey(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER), "");
        assertTrue(until(popup::isShowing));
        EditText input = (EditText) ((ViewGroup) popup.getContentView()).getChildAt(0);
        assertEquals("mov", input.getText().toString());
        assertTrue(until(() -> TvStandIn.STATE.rcLog.contains("ime start")));

        input.setText("movie");
        assertTrue(until(() -> TvStandIn.STATE.rcLog.contains("text typed: movie")));
        ((ViewGroup) popup.getContentView()).getChildAt(1).performClick();
        assertTrue(until(() -> TvStandIn.STATE.rcLog.contains("text composed: movie")));
        assertTrue(!popup.isShowing());
    }

    @Test
    public void aSelectionListenerSetBeforeTheBindGetsTheBoundTvs() throws Exception {
        assertTrue("the TV is found", until(() -> !env.client().getAvailableDevices().isEmpty()));
        BinderScreen screen = Robolectric.buildActivity(BinderScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(until(() -> !screen.lists.isEmpty()));
        // the TV found on the network is no bound TV
        assertEquals(env.client().getConnectedDevices().size(), screen.lists.get(0).size());
    }

    @Test
    public void powerOnBeforeTheServiceIsBoundWakesTheTv() throws Exception {
        Screen screen = Robolectric.buildActivity(Screen.class).create().get();
        ParcelDeviceData tv = new ParcelDeviceData("Living room TV", "tv", "127.0.0.1", "", 600,
                "02:00:00:00:06:00", "00000001", 1);
        tv.usingMac = "02:00:00:00:06:00";
        powerOn(screen, tv);
    }
}
