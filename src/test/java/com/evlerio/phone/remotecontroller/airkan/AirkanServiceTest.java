package com.evlerio.phone.remotecontroller.airkan;

import static com.xiaomi.mitv.phone.tvassistant.RcTestEnv.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.view.KeyEvent;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.airkan.common.AirkanException;
import com.evlerio.remotecontroller.phone.RCClientService;
import com.evlerio.remotecontroller.phone.connection.DeviceManager;
import com.evlerio.remotecontroller.phone.connection.RemoteControlManager;
import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.tv.TvRcLink;
import standin.tv.TvStandIn;

/** Connecting to the TV as MilinkActivity does: AirkanService → RCClientService → the RC link. */
@RunWith(RobolectricTestRunner.class)
public class AirkanServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final RcTestEnv env = new RcTestEnv();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        env.tearDown();
    }

    static int count(String line) {
        int n = 0;
        for (String l : TvStandIn.STATE.rcLog) if (l.equals(line)) n++;
        return n;
    }

    @Test
    public void connectsByAddressAndByNameListsTheTvAndReconnectsWhenTheLinkDrops() throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean("support_binder", false);
        extras.putBoolean("autoconnect", false);
        extras.putString("extra", "rc-test");
        env.setUp(extras);
        final AirkanClient client = env.client();
        client.addVideoEventListener(new RemoteControlManager.VideoEventListener() {
            public void onAuthSuccess() { events.add("connected"); }
            public void onAuthFailure() { events.add("connect failed"); }
            public void onError(String msg) { events.add("error " + msg); }
        });

        // the device list: the TV that discovery found
        assertTrue(until(() -> client.isReady() && !client.getAvailableDevices().isEmpty()));
        List<ParcelDeviceData> devices = client.getAvailableDevices();
        assertEquals(TvStandIn.STATE.name, devices.get(0).name);
        assertEquals("127.0.0.1", devices.get(0).address);
        assertEquals(TvStandIn.STATE.mac, devices.get(0).mac);

        // by the name discovery found
        String handshake = "version handshake from " + app.getPackageName();
        int handshakes = count(handshake);
        client.setDeviceEnabled(TvStandIn.STATE.name, false);
        assertTrue(until(() -> events.contains("connected")));
        assertTrue(until(() -> count(handshake) == handshakes + 1));
        assertEquals(TvStandIn.STATE.mac, client.getSelectedDevice().mac);

        // by IP (port 6091), to be kept connected: the same TV, so the link stays
        events.clear();
        client.setDeviceActive("127.0.0.1", true);
        assertTrue(until(() -> events.contains("connected")));
        client.sendPointer(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME);
        assertTrue(until(() -> TvStandIn.STATE.rcLog.contains("key 3 down")));

        // the link drops: the service connects again, by the address
        events.clear();
        TvRcLink.dropLinks();
        assertTrue(until(() -> events.contains("connected")));
        assertTrue(until(() -> count(handshake) == handshakes + 2));
        assertTrue(client.isConnected());
    }

    @Test
    public void aConnectTriedBeforeTheRcServiceIsBoundRegistersForItsAnswerWhenTriedAgain() throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean("support_binder", false);
        extras.putBoolean("autoconnect", false);
        env.setUp(extras);
        DeviceManager devices = new DeviceManager(app);
        RemoteControlManager rc = new RemoteControlManager("rc-test", app.getPackageName(), devices);
        rc.setVideoListener(new RemoteControlManager.VideoEventListener() {
            public void onAuthSuccess() { events.add("connected"); }
            public void onAuthFailure() { events.add("connect failed"); }
            public void onError(String msg) { events.add("error " + msg); }
        });
        try {
            rc.authenticateWithCode("127.0.0.1", 6091);
            fail("the RC service is not bound yet");
        } catch (AirkanException refused) {
        }
        devices.bindServiceByAction("com.evlerio.remotecontroller.phone.aidl.IRCClientService.tvassistant");
        try {
            assertTrue(until(() -> ReflectionHelpers.getField(devices, "service") != null));
            rc.authenticateWithCode("127.0.0.1", 6091);
            assertTrue(until(() -> events.contains("connected")));
        } finally {
            rc.disconnect(); // takes its callback back from the RC service
            devices.disconnect();
        }
    }

    @Test
    public void theManagerServiceReportsAConnectItCanNotMake() throws Exception {
        env.setUp();
        ServiceController<ArickanManagerService> manager = Robolectric.buildService(ArickanManagerService.class).create();
        try {
            manager.get().connect("no such TV");
            assertFalse(ReflectionHelpers.<Boolean>getStaticField(ArickanManagerService.class, "connected"));
        } finally {
            manager.destroy();
        }
    }
}
