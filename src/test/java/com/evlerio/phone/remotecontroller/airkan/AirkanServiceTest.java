package com.evlerio.phone.remotecontroller.airkan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.mdnssd.listener.ListenService;
import com.evlerio.remotecontroller.phone.RCClientService;
import com.evlerio.remotecontroller.phone.connection.RemoteControlManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import standin.tv.TvRcLink;
import standin.tv.TvStandIn;

/** Connecting to the TV as MilinkActivity does: AirkanService → RCClientService → the RC link. */
@RunWith(RobolectricTestRunner.class)
public class AirkanServiceTest {

    static final String RC_ACTION = "com.evlerio.remotecontroller.phone.aidl.IRCClientService.tvassistant";
    static final String MDNS_ACTION = "evlerio.mdnssd.listener.aidl.IListenService.tvassistant";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ListenService> mdns;
    private ServiceController<RCClientService> rc;
    private ServiceController<AirkanService> airkan;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        TvStandIn.start();
        com.xiaomi.mitv.phone.tvassistant.RcTestEnv.newProcess();
        WifiManager wifi = (WifiManager) app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0x000000ff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // the services the app binds, by the actions it binds them with
        Intent mdnsIntent = new Intent(MDNS_ACTION);
        mdns = Robolectric.buildService(ListenService.class, mdnsIntent).create();
        bindable(MDNS_ACTION, ListenService.class, mdns.get().onBind(mdnsIntent));
        Intent rcIntent = new Intent(RC_ACTION);
        rc = Robolectric.buildService(RCClientService.class, rcIntent).create();
        Thread.sleep(300); // the service's client thread prepares its looper
        bindable(RC_ACTION, RCClientService.class, rc.get().onBind(rcIntent));
    }

    /** What bindService gives for the explicit intent DeviceHelper.resolveServiceIntent makes of the action. */
    private void bindable(String action, Class<?> service, IBinder binder) {
        ComponentName name = new ComponentName(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setComponent(name), name, binder);
    }

    @After
    public void tearDown() {
        if (airkan != null) airkan.destroy();
        rc.destroy();
        mdns.destroy();
    }

    /** Runs the main looper, and the clock of the delayed work, until the condition holds (at most 15 s). */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return false;
    }

    static int count(String line) {
        int n = 0;
        for (String l : TvStandIn.STATE.rcLog) if (l.equals(line)) n++;
        return n;
    }

    @Test
    public void connectsByAddressAndByNameListsTheTvAndReconnectsWhenTheLinkDrops() throws Exception {
        Intent intent = new Intent().setClass(app, AirkanService.class);
        intent.putExtra("support_binder", false);
        intent.putExtra("autoconnect", false);
        intent.putExtra("extra", "rc-test");
        airkan = Robolectric.buildService(AirkanService.class, intent).create();
        final AirkanClient client = ((AirkanClient.ClientBinder) airkan.get().onBind(intent)).getClient();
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
}
