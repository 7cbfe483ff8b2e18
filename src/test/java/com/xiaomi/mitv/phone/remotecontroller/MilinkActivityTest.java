package com.xiaomi.mitv.phone.remotecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.phone.remotecontroller.airkan.AirkanService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import standin.tv.TvStandIn;

/** MilinkActivity, the base of the app's screens: its Airkan service link and powering a TV on. */
@RunWith(RobolectricTestRunner.class)
public class MilinkActivityTest {

    /** A screen with nothing of its own. */
    public static class Screen extends MilinkActivity {
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TvStandIn.start();
        Intent intent = new Intent(app, AirkanService.class);
        IBinder binder = Robolectric.buildService(AirkanService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AirkanService.class), binder);
    }

    private Screen start() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void bindsTheAirkanServiceAndWakesAnOfflineTvByWakeOnLan() throws Exception {
        Screen screen = start();
        assertNotNull("the Airkan service is bound", screen.getDeviceManager());
        assertNotNull(screen.getKeyEventManager());

        ParcelDeviceData tv = new ParcelDeviceData("Living room TV", "tv", "127.0.0.1", "", 600,
                "02:00:00:00:06:00", "00000001", 1);
        tv.usingMac = "02:00:00:00:06:00";
        tv.miVersion = "1.3.6";
        // the broadcast address setting points the magic packets at a listener of this test
        System.setProperty("tvassistant.wol.address", "127.0.0.7");
        try (DatagramSocket listener = new DatagramSocket(new InetSocketAddress("127.0.0.7", 40000))) {
            listener.setSoTimeout(5000);
            screen.powerOnDevice(tv, false);
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            listener.receive(packet);
            byte[] d = packet.getData();
            assertEquals(102, packet.getLength());
            assertEquals(0xff, d[0] & 0xff);
            assertEquals("02:00:00:00:06:00", String.format("%02x:%02x:%02x:%02x:%02x:%02x", d[6], d[7], d[8], d[9], d[10], d[11]));
        } finally {
            System.setProperty("tvassistant.wol.address", "127.0.0.1");
        }
    }
}
