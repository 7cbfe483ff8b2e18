package com.evlerio.remotecontroller.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.evlerio.airkan.common.ServiceInfo;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.airkan.common.aidl.ParcelService;
import com.evlerio.airkan.common.aidl.video.ParcelEvlerioVideoInfo;
import com.evlerio.airkan.common.aidl.video.ParcelVideoBasicInfo;
import com.evlerio.remotecontroller.phone.callback.DeviceServiceCallback;
import com.evlerio.remotecontroller.phone.callback.IRCClientService;
import com.evlerio.remotecontroller.phone.callback.RcServiceCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.tv.TvStandIn;

/** RCClientService through its binder: the RC link (keys, touches, text, play), Wake-on-LAN, ADB mode. */
@RunWith(RobolectricTestRunner.class)
public class RcLinkTest {

    static final String ACTION = "com.evlerio.remotecontroller.phone.aidl.IRCClientService.tvassistant";

    /** Records what the service reports; the RC callback's names are shuffled as RCClientService calls them. */
    static class Events extends RcServiceCallback.Stub {
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        volatile int handle;

        public void onStatusChanged(int h, int status) {
            if (status == 0) handle = h;
            queue.add("status " + status);
        }
        public void onDataSent(int id, byte type, int value, String text) {
            queue.add("key reply " + type + " " + value + " " + text);
        }
        public void onDataReceived(int id, byte type, int value, String text) {
            queue.add("play reply " + type + " " + value + " " + text);
        }
        public void onConnected() {
            queue.add("link lost");
        }
        public void onDisconnected() {}
        public void onError() {
            queue.add("no news");
        }
        public void onMessage(String message) {
            queue.add("message " + message);
        }
        public void onResult(int code, String message) {
            queue.add("ime " + code + " " + message);
        }

        String await(String prefix) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            for (String e; (e = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (e.startsWith(prefix)) return e;
            }
            return null;
        }
    }

    private ServiceController<RCClientService> controller;
    private IRCClientService service;
    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        TvStandIn.start();
        TvStandIn.STATE.rcFault = null;
        Intent intent = new Intent(ACTION);
        controller = Robolectric.buildService(RCClientService.class, intent).create();
        service = IRCClientService.Stub.asInterface(controller.get().onBind(intent));
        ClientThreads.awaitLooper(controller.get());
        service.addListener(events);
    }

    @After
    public void tearDown() {
        TvStandIn.STATE.rcFault = null;
        controller.destroy();
    }

    static boolean tvGot(String line) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            if (TvStandIn.STATE.rcLog.contains(line)) return true;
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void keysTouchesTextAndPlayReachTheTvAndItsRepliesComeBack() throws Exception {
        assertEquals(0, service.sendRequest("com.xiaomi.mitv.phone.tvassistant", "127.0.0.1", 6091, "_rc._tcp.local."));
        assertEquals("status 0", events.await("status"));
        assertTrue(tvGot("version handshake from com.xiaomi.mitv.phone.tvassistant"));
        int handle = events.handle;

        // a key: the TV prints it and answers; DPAD_CENTER opens its search box, which asks for text
        TvStandIn.STATE.imeText = "abc";
        service.sendKeyEvent(handle, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER), "");
        assertEquals("key reply 1 0 ok", events.await("key reply"));
        assertTrue(tvGot("key 23 down"));
        assertEquals("ime 5 abc", events.await("ime"));

        // text: IME start, input, stop
        service.handleCommand(handle, 1, null);
        service.handleCommand(handle, 3, "star wars");
        service.handleCommand(handle, 2, null);
        assertTrue(tvGot("ime start"));
        assertTrue(tvGot("text typed: star wars"));
        assertTrue(tvGot("ime stop"));

        long now = SystemClock.uptimeMillis();
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120f, 45f, 0);
        service.sendMotionEvent(handle, touch, "");
        assertTrue(tvGot("touch action 0 at 120,45"));

        ParcelVideoBasicInfo video = new ParcelVideoBasicInfo();
        video.title = "Big Buck Bunny";
        video.url = "http://media.example/bbb.mp4";
        service.playVideo(handle, video, new ParcelEvlerioVideoInfo());
        assertEquals("play reply 1 0 playing", events.await("play reply"));
        assertTrue(tvGot("play \"Big Buck Bunny\" http://media.example/bbb.mp4"));
    }

    @Test
    public void wakeOnLanSendsTheMagicPacketForTheMac() throws Exception {
        service.sendMediaKey("127.0.0.1", "aa:bb:cc:dd:ee:0f");
        assertTrue(tvGot("wake-on-lan aa:bb:cc:dd:ee:0f"));
    }

    /** Records the devices the service reports (its device callback's names are shuffled the same way). */
    static class Devices extends DeviceServiceCallback.Stub {
        final List<ParcelDeviceData> added = new CopyOnWriteArrayList<>();

        public void notifyDevices(ParcelDeviceData[] devices) {}
        public void notifyDevice(ParcelDeviceData device) { added.add(device); }
        public void onDeviceChanged(ParcelDeviceData device) {}
        public void onDeviceRemoved(ParcelDeviceData device) {}
        public void onDeviceStateChanged(ParcelDeviceData device) {}
    }

    @Test
    public void adbModeFindsTheTvOnTheWifiSubnetAndSendsKeysThroughItsAdbd() throws Exception {
        // the phone is on Wi-Fi at 127.0.0.1: the scan probes 127.0.0.1-254 on port 5555
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        Devices devices = new Devices();
        service.registerCallback(devices);
        service.getStatus();
        for (int i = 0; i < 100 && devices.added.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(1, devices.added.size());
        assertEquals("127.0.0.1", devices.added.get(0).address);
        assertEquals("_adb._airkan.", devices.added.get(0).deviceType);

        assertEquals(0, service.sendRequest("com.xiaomi.mitv.phone.tvassistant", "127.0.0.1", 5555, "_adb._airkan."));
        assertEquals("status 0", events.await("status"));
        // adb takes the key on release
        service.sendKeyEvent(events.handle, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), "");
        service.sendKeyEvent(events.handle, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), "");
        assertTrue(tvGot("adb shell:input keyevent 4"));
        assertEquals(1, TvStandIn.STATE.rcLog.stream().filter(l -> l.startsWith("adb shell:input keyevent")).count());
        service.setState(events.handle);
    }

    @Test
    public void aTvRefusingTheVersionIsReportedAndKeysWaitForTheHandshake() throws Exception {
        assertEquals(-1, new ClientThread(RuntimeEnvironment.getApplication())
                .sendKey(0, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME), ""));
        TvStandIn.STATE.rcFault = "version";
        service.sendRequest("com.xiaomi.mitv.phone.tvassistant", "127.0.0.1", 6091, "_rc._tcp.local.");
        assertEquals("status 0", events.await("status"));
        assertEquals("status -1", events.await("status"));
    }

    @Test
    public void aTvThatIsNotListeningOrDropsTheLinkIsReported() throws Exception {
        // nothing on this port: reachable host, no TV (-4), then the connection error (-3)
        service.sendRequest("com.xiaomi.mitv.phone.tvassistant", "127.0.0.1", 6099, "_rc._tcp.local.");
        assertEquals("status -4", events.await("status"));
        assertEquals("status -3", events.await("status"));

        // the TV closes the link right after the handshake: the link is reported lost
        TvStandIn.STATE.rcFault = "drop";
        service.sendRequest("com.xiaomi.mitv.phone.tvassistant", "127.0.0.1", 6091, "_rc._tcp.local.");
        assertEquals("link lost", events.await("link lost"));
    }

    @Test
    public void aTvLinkedByAddressCanBeLinkedAgainByName() throws Exception {
        assertEquals(0, service.sendRequest("com.xiaomi.mitv.phone.tvassistant", "127.0.0.1", 6091, "_rc._tcp.local."));
        assertEquals("status 0", events.await("status"));
        String handshake = "version handshake from com.xiaomi.mitv.phone.tvassistant";
        long before = TvStandIn.STATE.rcLog.stream().filter(handshake::equals).count();

        // the TV as discovery lists it: connecting by its name ends the link by address and links again
        ParcelService tv = new ParcelService();
        tv.name = TvStandIn.STATE.name;
        tv.id = "_rc._tcp.local.";
        tv.port = 6091;
        tv.urls = new String[] {"127.0.0.1"};
        tv.type = "";
        ServiceInfo found = new ServiceInfo(tv);
        RCClientService.deviceManager.addDevice(found);
        try {
            assertEquals(0, service.sendTextWithArg(null, "com.xiaomi.mitv.phone.tvassistant", tv.name));
            assertEquals("status 0", events.await("status 0"));
            for (int i = 0; i < 50 && TvStandIn.STATE.rcLog.stream().filter(handshake::equals).count() == before; i++) {
                Thread.sleep(100);
            }
            assertTrue(TvStandIn.STATE.rcLog.stream().filter(handshake::equals).count() > before);
        } finally {
            RCClientService.deviceManager.removeDevice(found);
        }
    }
}
