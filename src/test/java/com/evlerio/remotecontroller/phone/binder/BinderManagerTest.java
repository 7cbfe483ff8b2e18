package com.evlerio.remotecontroller.phone.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.remotecontroller.phone.connection.DeviceManager;
import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.cloud.CloudStandIn;
import standin.tv.TvStandIn;

/** The bound-TV list: add, rename, remove, kept in the private file "binders", pinged, synced to the cloud. */
@RunWith(RobolectricTestRunner.class)
public class BinderManagerTest {

    static final String TV_MAC = "02:00:00:00:06:00";
    static final String RID = "0123456789abcdef0123456789abcdef";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Records what DeviceManager tells its owner. */
    static class Events implements DeviceManager.DeviceListener {
        final List<String> seen = new CopyOnWriteArrayList<>();

        public void onDeviceAddedToList(ParcelDeviceData d) { seen.add("added " + d.mac); }
        public void onWolDeviceAdded(ParcelDeviceData d) {}
        public void onDeviceRemovedFromList(ParcelDeviceData d) { seen.add("removed " + d.mac); }
        public void onWolDeviceRemoved(ParcelDeviceData d) {}
        public void onDeviceOffline(ParcelDeviceData d) { seen.add("renamed " + d.mac + " " + d.alias); }
        public void onMessageReceived(String mac, String action, int code) { seen.add("message " + action + " " + code); }
        public void onStatusChanged2(int count) { seen.add("loaded " + count); }
        public void onOpened() {}
        public void onDeviceUpdated(ParcelDeviceData d) { seen.add("unbound " + d.mac); }
        public void onBinderChanged(ParcelDeviceData d) { seen.add("binder " + d.mac + " online " + d.online); }
        public boolean isReady() { return true; }
    }

    @Before
    public void setUp() throws Exception {
        TvStandIn.start();
        CloudStandIn.start();
        RcTestEnv.newProcess();
    }

    static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** The binders in the private file, by mac. */
    JSONObject stored(String mac) throws Exception {
        File file = new File(app.getFilesDir(), "binders");
        if (!file.exists()) return null;
        JSONArray list = new JSONObject(new String(Files.readAllBytes(file.toPath()))).getJSONArray("jarray");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("mac").equalsIgnoreCase(mac)) return list.getJSONObject(i);
        }
        return null;
    }

    private boolean storedWith(String mac, String key, String value) {
        try {
            JSONObject b = stored(mac);
            return b != null && value.equals(b.optString(key));
        } catch (Exception e) {
            return false;
        }
    }

    private DeviceManager signedIn(Events events, String token) throws InterruptedException {
        DeviceManager manager = new DeviceManager(app, events);
        manager.setBinderKey(false, "standin-user", token, "standin-security");
        assertTrue(until(() -> events.seen.stream().anyMatch(e -> e.startsWith("loaded"))));
        return manager;
    }

    /** The account's list as the cloud stand-in holds it. */
    static String cloudList() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://binder.assistant.example/binder/v1/list").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write("userId=standin-user&serviceToken=t".getBytes());
            return new String(c.getInputStream().readAllBytes());
        } catch (Exception e) {
            return "";
        }
    }

    static ParcelDeviceData tv(String mac, String ip) {
        ParcelDeviceData d = new ParcelDeviceData("Living room TV", "_rc._tcp.local.", ip, "", 600, mac, RID);
        d.protVerText = "16777497";
        return d;
    }

    @Test
    public void boundTvsAreAddedRenamedRemovedKeptAcrossRestartsPingedAndSyncedToTheCloud() throws Exception {
        Events first = new Events();
        DeviceManager manager = signedIn(first, "standin-token");

        // add: kept in the file and, with the TV's 32-character rid, in the account's cloud list
        assertEquals(0, manager.registerBinder(tv(TV_MAC, "127.0.0.1")));
        assertTrue(until(() -> storedWith(TV_MAC, "state", "normal")));
        assertEquals(2, stored(TV_MAC).getInt("bindType"));

        // rename
        manager.setBinderInfo(TV_MAC, "Bedroom");
        assertTrue(until(() -> first.seen.contains("renamed " + TV_MAC + " Bedroom")));
        assertTrue(until(() -> storedWith(TV_MAC, "alias", "Bedroom")));
        assertTrue(until(() -> cloudList().contains("Bedroom")));
        manager.disconnect();

        // a restart: the list comes back from the file and the cloud, and the TV answers the ping
        Events second = new Events();
        DeviceManager restarted = signedIn(second, "standin-token");
        assertTrue(until(() -> second.seen.contains("added " + TV_MAC)));
        // the answer to the ping and the cloud's list both report the binder
        assertTrue(until(() -> second.seen.stream().filter(e -> e.startsWith("binder " + TV_MAC)).count() >= 2));
        List<ParcelDeviceData> binders = new ArrayList<>();
        restarted.queryBinders(binders);
        assertEquals(1, binders.size());
        assertEquals("Bedroom", binders.get(0).alias);
        assertEquals(1, binders.get(0).online);

        // remove: gone from the cloud; the file no longer lists it (or lists it as removed, which loading skips)
        restarted.removeBinder(TV_MAC);
        assertTrue(until(() -> second.seen.contains("unbound " + TV_MAC)));
        assertTrue(until(() -> !cloudList().contains(TV_MAC)));
        assertTrue(until(() -> {
            try {
                return stored(TV_MAC) == null || "removed".equals(stored(TV_MAC).getString("state"));
            } catch (Exception e) {
                return false;
            }
        }));
        binders.clear();
        restarted.queryBinders(binders);
        assertTrue(binders.isEmpty());
    }

    @Test
    public void aTokenTheCloudRefusesIsReportedAndABoundTvThatDoesNotAnswerGoesOffline() throws Exception {
        Events events = signedInEvents("expired-token");
        assertTrue(until(() -> events.seen.contains("message query 18")));

        // signed in by the phone's own key: liveness is a quick ping of each bound TV
        Events local = new Events();
        DeviceManager manager = new DeviceManager(app, local);
        manager.setBinderKey(true, "phone-key", null, null);
        assertTrue(until(() -> local.seen.stream().anyMatch(e -> e.startsWith("loaded"))));
        ParcelDeviceData gone = tv("02:00:00:00:06:99", "127.0.0.2");
        gone.rid = "-1";
        manager.registerBinder(gone);
        manager.refreshBinders(true);
        assertTrue(until(() -> local.seen.contains("removed 02:00:00:00:06:99")));
        manager.removeBinder("02:00:00:00:06:99");
    }

    /**
     * A TV removed while the cloud could not be told stays in the file as "removed". When the Wi-Fi comes back
     * the list is read again: the removed TV is neither reported nor pinged, so it does not come back.
     */
    @Test
    public void aRemovedTvInTheFileStaysAwayWhenTheWifiComesBack() throws Exception {
        Events events = new Events();
        DeviceManager manager = new DeviceManager(app, events);
        manager.setBinderKey(true, "phone-key", null, null);
        assertTrue(until(() -> events.seen.stream().anyMatch(e -> e.startsWith("loaded"))));
        manager.registerBinder(tv(TV_MAC, "127.0.0.1"));
        assertTrue(until(() -> storedWith(TV_MAC, "state", "new") || storedWith(TV_MAC, "state", "normal")));
        File file = new File(app.getFilesDir(), "binders");
        JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        root.getJSONArray("jarray").getJSONObject(0).put("state", "removed");
        Files.write(file.toPath(), root.toString().getBytes());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the Wi-Fi receiver is registered after 3 s
        events.seen.clear();

        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED)));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(events.seen.toString(), events.seen.stream().noneMatch(e -> e.contains(TV_MAC)));
        manager.disconnect();
    }

    private Events signedInEvents(String token) throws InterruptedException {
        Events events = new Events();
        signedIn(events, token);
        return events;
    }
}
