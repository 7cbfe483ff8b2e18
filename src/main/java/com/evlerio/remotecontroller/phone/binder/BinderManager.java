/*
 * Keeps the phone's list of bound TV devices ("binders"), saves it as JSON in an app-private file,
 * and keeps it in step with a cloud account and with the current Wi-Fi network. setBinderKey is
 * the entry point. On a worker thread it loads the file, applies the phone key, pings each entry
 * and pushes pending cloud changes. It then reads the Wi-Fi identity on the handler thread,
 * queries the cloud and, 3 seconds later, registers a Wi-Fi receiver that reloads or offlines
 * binders as the network changes. Each entry has a bind type (2 means cloud-bound) and a state
 * string (new, modified, normal, removed); these decide which cloud calls are made and when
 * entries leave the list. Results and errors go back through the DeviceManager.BinderEventHandler
 * listener. The key, BSSID and key mode are static, so every instance shares them.
 */
package com.evlerio.remotecontroller.phone.binder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import com.evlerio.util.NetUtils;
import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.remotecontroller.phone.connection.DeviceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two locks are used. Synchronized methods lock this manager, while most list edits lock the
 * binders list itself. mergeCloudBinders and reloadBinders take the manager lock first and then
 * the list lock.
 */
public class BinderManager {
    private static String logTag = "BinderManager";
    private static String binderFileName = "binders";
    /**
     * Set to sdLoading when a background load or write starts, and to sdLoaded when a load or
     * write finishes.
     */
    private static String loadState;
    /**
     * Compared with WifiManager.getWifiState(). 3 is the value of WifiManager.WIFI_STATE_ENABLED,
     * so any other state (enabling, disabling, disabled, unknown) counts as Wi-Fi off.
     */
    private static int wifiEnabledState = 3;
    private static volatile AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * True when the phone key is a MAC key. In that mode new binders stay local (bind type 1) and
     * checkBinders pings them instead of querying the cloud. It is saved as isMac in the binder
     * file.
     */
    public static volatile AtomicBoolean isMacKey = new AtomicBoolean(false);
    /**
     * Keeps queryCloudBinders to one pending request. It is set before the request and cleared at
     * the end of its callback.
     */
    public static volatile AtomicBoolean cloudQuerying = new AtomicBoolean(false);

    /**
     * Static, so all instances share it. setBinderKey and every file load write it, and it is
     * saved under binderKey.
     */
    public static String binderKey = "";
    /**
     * BSSID of the connected access point, or empty when unknown. It is static and refreshed by
     * both loaders, checkSsid and the Wi-Fi receiver; offlineAllBinders only acts while it is
     * non-empty.
     */
    public static String bssid = "";

    /**
     * In-memory binder list and the source for every write to the binder file. Its own monitor
     * guards most reads and edits, separately from the manager's lock.
     */
    private ArrayList<BinderDevice> binders = new ArrayList<BinderDevice>();
    /**
     * Receives all events. It is called without null checks from the receiver, the loaders and the
     * cloud callbacks, so it must be set before any of them run.
     */
    public DeviceManager.BinderEventHandler listener = null;
    private Context context = null;
    /**
     * Pings binders to find out whether they can be reached. It is given the same listener, so
     * ping results reach the same handler as this class's own events.
     */
    private BinderPinger binderStore = null;
    /**
     * Client for the cloud account, covering credentials, query, add and unbind. Each call is
     * answered through a CloudCallback whose Bundle carries action, result and jsonContent.
     */
    private CloudBinderManager binderServer = null;
    /**
     * Lets release() unregister only a receiver that is registered, because
     * Context.unregisterReceiver throws for one that is not.
     */
    private boolean receiverRegistered = false;
    /**
     * SSID without quotes, plus the key-management set of the current network. Both are stamped
     * onto new binders and compared against stored ones in updateBinder.
     */
    private String ssid = "";
    private String keyset = "";
    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that builds this
     * manager. All posted work runs there: checkSsid, the cloud query, receiver registration and
     * several listener notifications.
     */
    Handler handler = new Handler();
    /**
     * Set once the first setBinderKey worker starts. Until then every setBinderKey call does a
     * full reload.
     */
    private boolean synced = false;

    /**
     * Reacts to Wi-Fi network-state broadcasts. On connect it refreshes the network identity and
     * reloads binders from the file. On disconnect, or when Wi-Fi is not enabled, it marks local
     * binders offline.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action;
            Logger.debug(logTag, "receive BC.");
            WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

            // Without a WifiManager the network identity is unknown, so it is cleared and the
            // broadcast is ignored.
            if (wifiManager == null) {
                Logger.warn(logTag, "wifi manager is not ready, reinit service");
                ssid = "";
                bssid = "";
                keyset = "";
                return;
            }
            // in case wifi is off
            if (wifiEnabledState == wifiManager.getWifiState()) {
                Logger.info(logTag, "wifi enabled");
                action = intent.getAction();
                // Only the network-state action is handled; registerWifiReceiver subscribes to no
                // other action, so this check only filters out other intents.
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    Parcelable parcelableExtra = intent
                            .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (parcelableExtra != null) {
                        NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                        NetworkInfo.State state = networkInfo.getState();
                        if (state == NetworkInfo.State.CONNECTED) {
                            Logger.info(logTag, "network connected, reinit service");
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            ssid = wifiInfo.getSSID();
                            // getSSID() wraps UTF-8 network names in double quotes; stripping them
                            // gives the plain name stored on binders and compared in updateBinder.
                            ssid = ssid.replace("\"", "");
                            // An empty name is reported with code -3, but processing continues, so
                            // binders are still reloaded below.
                            if (ssid.isEmpty()) {
                                Logger.warn(logTag, "empty ssid");
                                listener.onBinderMessage(null, null, -3);
                            }

                            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                            bssid = wifiInfo.getBSSID();
                            // A null BSSID becomes empty and is reported as -1. Later code treats
                            // empty as unknown.
                            if (bssid == null) {
                                bssid = "";
                                listener.onBinderMessage(null, null, -1);
                            }
                            // The quoted SSID is kept for the lookup because
                            // WifiConfiguration.SSID uses the same quoted form.
                            String currentSSID = wifiInfo.getSSID();

                            if (list != null) {
                                // The key-management BitSet of the matching saved network becomes
                                // keyset as text such as {1}. If several match, the last one wins;
                                // if none match, keyset keeps its previous value.
                                for (WifiConfiguration i : list) {
                                    if (i == null) {
                                        continue;
                                    }
                                    if (null != currentSSID && currentSSID.equals(i.SSID)) {
                                        keyset = i.allowedKeyManagement.toString();
                                    }
                                }
                            }
                            // Empties the list and rereads the file on a new thread, announcing
                            // each entry online and pinging it.
                            reloadBinders();
                        } else if (state == NetworkInfo.State.DISCONNECTED) {
                            Logger.info(logTag, "wifi disconnected, offline all binders");
                            // The offline marking is posted to the handler thread and only acts
                            // while a BSSID is known.
                            offlineAllBinders();
                        }
                    }
                }
            } else {
                Logger.info(logTag, "wifi disabled, offline all binders");
                offlineAllBinders();
            }
        }

    };

    /**
     * The pinger shares the listener, so ping results reach the same handler as this class's own
     * events.
     */
    public BinderManager(Context context2, DeviceManager.BinderEventHandler listener2) {
        context = context2;
        listener = listener2;
        binderStore = new BinderPinger(context2, listener2);
        binderServer = new CloudBinderManager(context2);
    }

    /**
     * Skips when a load has already started, the key matches ignoring case (for example AB, then
     * ab) and the cloud credentials match; any change starts a full resync on a new thread. The
     * synchronized keyword serializes only this check, not the worker it starts.
     */
    public synchronized void setBinderKey(final boolean isMac, final String key,
                                          final String keyID, final String keyValue) {
        Logger.info(logTag, "enter setbinderkey");
        if (!synced || (binderKey == null) || !binderKey.equalsIgnoreCase(key)
                || !binderServer.matchesCredentials(keyID, keyValue)) {
            final BinderManager manager = this;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.error(logTag, "start load binder in sync");
                    // Marked before loading, so later calls compare key and credentials instead of
                    // always reloading.
                    synced = true;
                    // Reads the file on this thread, overwriting binderKey and isMacKey with the
                    // saved values. oldKey below therefore holds the key the saved list was made
                    // under.
                    manager.loadBindersSync();
                    String oldKey = binderKey;
                    isMacKey.get();
                    isMacKey.set(isMac);
                    binderKey = key;
                    binderServer.setCredentials(keyID, keyValue);
                    // If the new key differs from the saved one (ignoring case), the list is
                    // invalidated. A MAC key drops every binder, any other key is reapplied to
                    // each binder, and the result is saved.
                    if (oldKey != null && !oldKey.equalsIgnoreCase(binderKey)) {
                        if (isMac) {
                            synchronized (binders) {
                                binders.clear();
                            }
                        } else {
                            updateBinderKeys(isMac, key);
                        }
                        manager.writeBinders();
                    }

                    // Pings each entry and reports the list size to the listener. The report is
                    // sent from this worker thread, not the handler thread.
                    int cnt;
                    int i;
                    synchronized (binders) {
                        cnt = binders.size();
                        for (i = 0; i < cnt; i++) {
                            binderStore.ping(binders.get(i));
                        }
                    }
                    listener.onBinderStatus(cnt);
                    synchronized (binders) {
                        // Replays pending cloud changes for cloud-bound entries. Removed ones are
                        // unbound, and RemoveBinderCallback drops them once the server confirms.
                        // New or modified ones are sent with addBinder and become normal on
                        // success.
                        for (i = binders.size() - 1; i >= 0; i--) {
                            BinderDevice binder = binders.get(i);
                            // cloud-bound binder
                            if (binder.getBindType() == 2) {
                                String binderState = binder.getState();
                                if (binderState.equalsIgnoreCase("removed")) {
                                    RemoveBinderCallback removeBinderCallback = new RemoveBinderCallback(
                                            binder.getBinderMac());
                                    binderServer.unbindBinder(binder, removeBinderCallback);
                                    Logger.debug(logTag, "unbind to server");
                                } else if (binderState.equalsIgnoreCase("new")
                                        || binderState.equalsIgnoreCase("modified")) {
                                    AddBinderCallback addBinderCallback = new AddBinderCallback(
                                            binder);
                                    binderServer.addBinder(binder, addBinderCallback, false);
                                    Logger.debug(logTag, "addNew or update to server");
                                }
                            }
                        }
                    }
                    // Network reads, the cloud query and receiver registration run on the handler
                    // thread after the list has loaded, so the merge works on the loaded entries.
                    // The receiver is registered 3 seconds later through registerReceiverDelayed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            checkSsid();
                            queryCloudBinders();
                            registerReceiverDelayed();
                        }
                    });
                }
            }).start();
        } else {
            Logger.debug(logTag, "duplicate setBinderKey, skip");
        }

    }

    /**
     * Fetches the account's binders and merges them into the list. A call made while another query
     * is pending returns at once; the flag is cleared only at the end of the callback, on success
     * and on error alike.
     */
    private void queryCloudBinders() {
        if (cloudQuerying.get()) {
            Logger.info(logTag, "queryCloudBinders running, skip");
            return;
        }
        Logger.debug(logTag, "enter queryCloudBinders");
        cloudQuerying.set(true);
        CloudBinderManager.CloudCallback queryCallback = new CloudBinderManager.CloudCallback() {
            @Override
            public void onCloudResult(Bundle bundle) {
                Logger.debug(logTag, "action: " + bundle.getString("action") + " result: "
                        + bundle.getInt("result"));
                // Result 1 means the request completed, and the body's status then decides: 0
                // merges, any other value is reported. A body that cannot be parsed is reported as
                // 100. Any result other than 1 is passed to the listener unchanged.
                if (bundle.getInt("result") == 1) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(bundle.getString("jsonContent"));
                    } catch (JSONException e1) {
                        listener.onBinderMessage(null, bundle.getString("action"), 100);
                        e1.printStackTrace();
                    }
                    if (json == null || json.optInt("status") != 0) {
                        // a parse failure has already been reported above
                        if (json != null) {
                            Logger.error(logTag, "query binder from server error: " + json.optInt("status"));
                            listener.onBinderMessage(null, bundle.getString("action"),
                                    json.optInt("status"));
                        }
                    } else {
                        // Passes the raw text on; mergeCloudBinders parses it again and reads its
                        // data array.
                        mergeCloudBinders(bundle.getString("jsonContent"));
                    }
                } else {
                    Logger.debug(logTag, "action: " + bundle.getString("action") + " result: "
                            + bundle.getInt("result"));
                    listener.onBinderMessage(null, bundle.getString("action"),
                            bundle.getInt("result"));
                }
                cloudQuerying.set(false);
            }
        };

        binderServer.queryBinders(queryCallback);
    }

    /**
     * Replaces the cloud-bound part of the list with the server's view. Each data entry holds the
     * TV record as a JSON string in tv_data and the alias in cell_data; these become bind-type-2
     * devices stamped with the current time. Stale cloud-bound entries are then dropped, and each
     * cloud entry is inserted, replacing any local one with the same MAC. A JSON error at any step
     * ends the merge, leaving the list as it was at that point.
     */
    private synchronized void mergeCloudBinders(String cloudBinders) {
        JSONArray binderArr = null;
        try {
            JSONObject json = new JSONObject(cloudBinders);
            int cnt = 0;
            if (json == null) {
                binderArr = new JSONArray();
            } else {
                binderArr = json.getJSONArray("data");
            }

            cnt = binderArr.length();
            ArrayList<BinderDevice> cloudList = new ArrayList<BinderDevice>();
            for (int i = 0; i < cnt; i++) {
                JSONObject binderJson = (JSONObject) binderArr.get(i);
                BinderDevice b = new BinderDevice();
                b.fromCloudJson(new JSONObject(binderJson.getString("tv_data")));
                b.restoreFromAliasJson(binderJson.getString("cell_data"));
                b.setTimestamp(System.currentTimeMillis());
                b.setBindType(2);
                cloudList.add(b);
            }
            cnt = cloudList.size();
            // remove local binder not exist in cloud list (remove, unbind?)
            synchronized (binders) {
                for (int j = binders.size() - 1; j >= 0; j--) {
                    // Only cloud-bound entries are candidates; entries with any other bind type
                    // are never removed here.
                    boolean matches = (binders.get(j).getBindType() == 2);
                    if (matches) {
                        boolean exists = false;
                        for (int i1 = 0; i1 < cnt; i1++) {
                            // MACs are compared ignoring case. The entry survives if the scan
                            // finds its MAC in the cloud list, or if it is still in state new (not
                            // yet uploaded).
                            if (binders.get(j).getBinderMac()
                                    .equalsIgnoreCase(cloudList.get(i1).getBinderMac())
                                    || "new".equals(binders.get(j).getState())) {
                                exists = true;
                                break;
                            }
                        }
                        // The listener gets the device before it is removed, and the file is
                        // rewritten after each removal.
                        if (!exists) {
                            listener.onWolDeviceChanged(binders.get(j).toParcelDeviceData());
                            binders.remove(j);
                            writeBinders();
                            Logger.debug(logTag, "remove existing binder for merge");
                        }
                    }
                }
                for (int i = 0; i < cnt; i++) {
                    // findBinder ignores entries in state removed and matches the MAC ignoring
                    // case.
                    BinderDevice bind = findBinder(cloudList.get(i).getBinderMac());
                    if (bind != null) {
                        if ("removed".equals(bind.getState())) {
                            break;
                        }
                        // A cloud rid of -1 is replaced by the local one, and local reachability
                        // and status are carried over. For example, local rid R with local=1 and
                        // cloud rid -1 give a cloud entry with rid R and local=1.
                        if ("-1".equals(cloudList.get(i).getRid())) {
                            cloudList.get(i).setRid(bind.getRid());
                        }
                        cloudList.get(i).setLocal(bind.isOnLocalNetwork() ? 1 : 0);
                        cloudList.get(i).setStatus(bind.getStatus());
                        binders.remove(bind);
                    }
                    // The cloud copy is appended, so list order changes. Each one is announced
                    // online, pinged and saved in turn.
                    binders.add(cloudList.get(i));
                    Logger.error(logTag, "test binder added 3,size: " + binders.size());
                    listener.onBinderOnline(cloudList.get(i).toParcelDeviceData());
                    binderStore.ping(cloudList.get(i));
                    writeBinders();
                    Logger.debug(logTag, "add or update binder for merge");
                }

                // report too many binders
                if (binders.size() > 10) {
                    listener.onBinderMessage(null, "merge", 16);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * About 3000 ms after this runs, the Wi-Fi receiver is registered from the handler thread.
     */
    private void registerReceiverDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                registerWifiReceiver();
            }
        }, 3000);
    }

    /**
     * Clears the list under its lock, then starts the background loader. Callers get control back
     * before the entries reappear.
     */
    public synchronized void reloadBinders() {
        synchronized (binders) {
            binders.clear();
        }
        loadBinders();
    }

    /**
     * Runs on the calling thread, which is setBinderKey's worker. It reports a null BSSID as -1
     * and an empty one as -2. If the file exists and is non-empty, it replaces the list with the
     * valid entries: MAC and IP present and state not removed. Listeners get no per-entry notice
     * here; the caller pings the entries and reports the count.
     */
    private void loadBindersSync() {
        bssid = NetUtils.getBssid(context);
        if (bssid == null) {
            bssid = "";
            Logger.error(logTag, "get bssid error, null");
            listener.onBinderMessage(null, null, -1);
        } else if (bssid.isEmpty()) {
            Logger.error(logTag, "get bssid error, empty");
            listener.onBinderMessage(null, null, -2);
        }
        String binderFile = binderFileName;
        File file_trans = context.getFilesDir();
        // Same path that openFileInput uses: the binders file in the app's private files
        // directory.
        File file = new File(file_trans.getAbsolutePath() + "/" + binderFile);
        if (file.exists() && file.length() != 0) {
            try {
                FileInputStream inputStream = context.openFileInput(binderFile);
                // The whole file is read into one buffer sized by File.length(), which the cast
                // limits to int range.
                byte[] buffer = new byte[(int) file.length()];
                inputStream.read(buffer);
                inputStream.close();
                JSONObject binderJson = new JSONObject(new String(buffer));
                // Keys are read in order, and a missing one throws JSONException. For example, a
                // missing binderKey leaves isMacKey already updated but the list unchanged.
                isMacKey.set(binderJson.getBoolean("isMac"));
                binderKey = binderJson.getString("binderKey");
                JSONArray jrr = binderJson.getJSONArray("jarray");
                int cnt = jrr.length();
                synchronized (binders) {
                    binders.clear();
                    for (int i = 0; i < cnt; i++) {
                        JSONObject binderObj = jrr.getJSONObject(i);
                        BinderDevice binder = new BinderDevice(binderObj);
                        if ((binder.getBinderMac() != null) && !binder.getBinderMac().isEmpty()
                                && (binder.getBinderIp() != null) && !binder.getBinderIp().isEmpty()
                                && !binder.getState().equalsIgnoreCase("removed")) {
                            binders.add(binder);
                            Logger.error(logTag, "test binder added 4,size: " + binders.size());
                            Logger.debug(logTag, "loadBinders done, add one binder");
                        }
                    }
                }
                Logger.debug(logTag,
                        "loadbindersSync done, old isMacKey? " + isMacKey + " : " + binderKey);
                loadState = "sdLoaded";

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Writes on the caller's thread. The list is copied into a JSONArray under its lock, then the
     * root object {isMac, binderKey, jarray} is written with MODE_PRIVATE, which replaces the
     * file. Entries whose toJson returns null are left out, and IO errors are printed and dropped.
     */
    private void writeBinders() {
        Logger.debug(logTag, "enter writeBinders");
        JSONArray binderArray = new JSONArray();
        JSONObject rootJson = new JSONObject();
        synchronized (binders) {
            int cnt = binders.size();
            for (int i = 0; i < cnt; i++) {
                BinderDevice b = binders.get(i);
                JSONObject bjson = b.toJson();
                if (bjson != null) {
                    binderArray.put(bjson);
                }
            }
        }

        try {
            rootJson.put("isMac", isMacKey.get());
            rootJson.put("binderKey", binderKey);
            rootJson.put("jarray", binderArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String binderFile = binderFileName;
            FileOutputStream out_stream = context.openFileOutput(binderFile, Context.MODE_PRIVATE);
            out_stream.write(rootJson.toString().getBytes());
            out_stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadState = "sdLoaded";
        Logger.debug(logTag, "writeBinders done");
    }

    /**
     * Background loader used by reloadBinders. It does not clear the list itself. Unlike
     * loadBindersSync, it announces each loaded binder online and pings it.
     */
    private void loadBinders() {
        loadState = "sdLoading";
        new Thread() {
            @Override
            public void run() {
                // A null BSSID and an empty BSSID are both reported as -1 here.
                bssid = NetUtils.getBssid(context);
                if (bssid == null) {
                    bssid = "";
                    Logger.error(logTag, "get bssid error, null");
                    listener.onBinderMessage(null, null, -1);
                } else if (bssid.isEmpty()) {
                    Logger.error(logTag, "get bssid error, empty");
                    listener.onBinderMessage(null, null, -1);
                }
                String binderFile = binderFileName;
                File file_trans = context.getFilesDir();
                File file = new File(file_trans.getAbsolutePath() + "/" + binderFile);
                // File.length() returns 0 for a missing file, so no exists() check is needed.
                if (file.length() != 0) {
                    try {
                        FileInputStream inputStream = context.openFileInput(binderFile);
                        byte[] buffer = new byte[(int) file.length()];
                        inputStream.read(buffer);
                        inputStream.close();
                        JSONObject binderJson = new JSONObject(new String(buffer));
                        isMacKey.set(binderJson.getBoolean("isMac"));
                        binderKey = binderJson.getString("binderKey");
                        JSONArray jrr = binderJson.getJSONArray("jarray");
                        int cnt = jrr.length();
                        // Keyed by active MAC. The first record with a given active MAC claims it,
                        // and later records with the same active MAC are skipped, even when the
                        // first was in state removed and so was not added.
                        HashSet<String> unauthOnPing = new HashSet<String>();
                        synchronized (binders) {
                            for (int i = 0; i < cnt; i++) {
                                JSONObject binderObj = jrr.getJSONObject(i);
                                BinderDevice binder = new BinderDevice(binderObj);
                                if ((binder.getBinderMac() != null) && !binder.getBinderMac().isEmpty()
                                        && (binder.getBinderIp() != null)
                                        && !binder.getBinderIp().isEmpty()
                                        && !unauthOnPing.contains(binder.getActiveMac())) {
                                    unauthOnPing.add(binder.getActiveMac());
                                    if (!binder.getState().equalsIgnoreCase("removed")) {
                                        binders.add(binder);
                                        Logger.error(logTag, "test binder added 5,size: " + binders.size());
                                        Logger.debug(logTag, "loadBinders done, add one binder");
                                        listener.onBinderOnline(binder.toParcelDeviceData());
                                        binderStore.ping(binder);
                                    }
                                }
                            }
                        }
                        Logger.debug(logTag, "loadBinders done");
                        loadState = "sdLoaded";

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        }.start();
    }

    /**
     * Same output as writeBinders, but on a new thread, so callers return before the file is
     * written. Each call starts its own thread, which copies the list when it runs.
     */
    private void writeBindersAsync() {
        loadState = "sdLoading";
        new Thread() {
            @Override
            public void run() {
                Logger.debug(logTag, "enter writeBinders");
                JSONArray binderArray = new JSONArray();
                JSONObject rootJson = new JSONObject();
                synchronized (binders) {
                    int cnt = binders.size();
                    for (int i = 0; i < cnt; i++) {
                        BinderDevice b = binders.get(i);
                        JSONObject bjson = b.toJson();
                        if (bjson != null) {
                            binderArray.put(bjson);
                        }
                    }
                }

                try {
                    rootJson.put("isMac", isMacKey.get());
                    rootJson.put("binderKey", binderKey);
                    rootJson.put("jarray", binderArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    String binderFile = binderFileName;
                    FileOutputStream out_stream = context.openFileOutput(binderFile,
                            Context.MODE_PRIVATE);
                    out_stream.write(rootJson.toString().getBytes());
                    out_stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadState = "sdLoaded";
                Logger.debug(logTag, "writeBinders done");
            }
        }.start();
    }

    /**
     * The parameter hides the static isMacKey; the value passed in is applied, with the new key,
     * to every binder.
     */
    private void updateBinderKeys(boolean isMacKey, String key) {
        synchronized (binders) {
            int cnt = binders.size();
            for (int i = 0; i < cnt; i++) {
                binders.get(i).applyPhoneKey(isMacKey, key);
            }
        }
    }

    /**
     * Matches on the device's MAC ignoring case; entries in state removed do not count.
     */
    public synchronized boolean hasBinder(ParcelDeviceData binderData) {
        return findBinder(binderData.mac) != null;
    }

    public synchronized boolean hasBinderById(String binderId) {
        return findBinder(binderId) != null;
    }

    /**
     * Not synchronized itself; findBinder locks the manager only for the lookup. The device is
     * saved on a background thread and listeners are told on the handler thread. Cloud-bound
     * devices push the alias with addBinder (third argument true), and the result of that is only
     * logged.
     */
    public void updateAlias(final String binderId, String alias) {
        final BinderDevice device = findBinder(binderId);
        if (device != null) {
            device.setAlias(alias);
            device.setAliasDone(true);
            // newer firmware uses the alias as the binder name
            if (Integer.valueOf(device.getMilinkVer()) > 16777496) {
                device.setBinderName(alias);
            }
            writeBindersAsync();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onBinderDeviceUpdated(device.toParcelDeviceData());
                }
            });
            if (device.getBindType() == 2) {
                CloudBinderManager.CloudCallback syncCallback = new CloudBinderManager.CloudCallback() {
                    @Override
                    public void onCloudResult(Bundle bundle) {
                        if (bundle.getInt("result") == 1) {
                            Logger.debug(logTag, "alias sync to server done");
                        } else {
                            Logger.debug(logTag, "action: " + bundle.getString("action")
                                    + " result: " + bundle.getInt("result"));
                        }
                    }
                };
                binderServer.addBinder(device, syncCallback, true);
            }
        }
    }

    /**
     * Called with fresh data for a known binder. It fills the caller's object with the stored bind
     * type and alias, then compares network and version fields. Any difference replaces the stored
     * entry with one built from the data; otherwise the entry is only marked local and online. A
     * MAC not in the list changes nothing, and any exception is logged.
     */
    public synchronized void updateBinder(ParcelDeviceData device) {
        if (device != null) {
            try {
                Logger.info(logTag, "updateBinder extra: " + device.url);
                Logger.error(logTag, "test binder added 7,size: " + binders.size());
                BinderDevice b = findBinder(device.mac);
                Logger.info(logTag,
                        "b's rid: " + b.getRid() + " nb's rid: " + device.rid);
                if (b != null) {
                    device.bindType = b.getBindType();
                    // Set on the caller's object before nb is built from it, so the new entry
                    // keeps the stored alias.
                    if (b.isAliasDone()) {
                        device.alias = b.getAlias();
                    } else {
                        device.alias = device.name;
                    }
                    // ssid and keyset come from the current network, so a binder seen from a
                    // different Wi-Fi network always counts as changed.
                    if (!b.getBinderIp().equals(device.address)
                            || !b.getBinderName().equalsIgnoreCase(device.name)
                            || !b.getSsid().equals(ssid)
                            || !b.getWifiKeySet().equalsIgnoreCase(keyset)
                            || !b.getRid().equalsIgnoreCase(device.rid)
                            || !b.getTvApMac().equalsIgnoreCase(device.apMac)
                            || (b.getOperator() != device.operator)
                            || (b.getWol() != device.wol)
                            || !b.getMiVersion().equalsIgnoreCase(device.miVersion)
                            || !b.getActiveMac().equalsIgnoreCase(device.amac)
                            || !b.getMilinkVer().equalsIgnoreCase(device.protVerText)
                            || (b.getVc() != device.versionCode)) {
                        BinderDevice nb = new BinderDevice(device);
                        // keep bindtype and alias
                        nb.setBindType(b.getBindType());
                        nb.setAliasDone(b.isAliasDone());
                        nb.setLocal(1);
                        nb.setStatus(1);
                        // A pending new entry stays new, so it is still uploaded as an add;
                        // anything else becomes modified.
                        if (b.getState().equalsIgnoreCase("new")) {
                            nb.setState("new");
                        } else {
                            nb.setState("modified");
                        }

                        //To handle update a silent unbound binder
                        if (b.getRid().equalsIgnoreCase("-1")
                                && !nb.getRid().equalsIgnoreCase("-1")) {
                            nb.setState("new");
                            nb.setBindType(2);
                        }
                        // A -1 rid in fresh data does not erase a known rid. For example, stored
                        // rid R and update rid -1 give rid R.
                        if (nb.getRid().equalsIgnoreCase("-1")) {
                            nb.setRid(b.getRid());
                        }
                        // The old entry is removed and the new object appended at the end of the
                        // list.
                        binders.remove(b);
                        binders.add(nb);
                        Logger.error(logTag, "test binder added 6,size: " + binders.size());
                        writeBindersAsync();
                        if (nb.getBindType() == 2) {
                            // update cloud
                            CloudBinderManager.CloudCallback addCallback = new AddBinderCallback(
                                    nb);
                            binderServer.addBinder(nb, addCallback, false);
                        }
                    } else {
                        b.setLocal(1);
                        b.setStatus(1);
                    }
                }
            } catch (Exception e) {
                Logger.error(logTag, e.toString());
            }
        }

    }

    /**
     * Linear scan on MAC, ignoring case. Entries in state removed are skipped, so a cloud-bound
     * binder waiting to be unbound is not returned. A null id returns null.
     */
    private synchronized BinderDevice findBinder(String binderId) {
        if (binderId == null) {
            return null;
        }
        int cnt = binders.size();
        for (int i = 0; i < cnt; i++) {
            if (!"removed".equalsIgnoreCase(binders.get(i).getState()) && binderId
                    .equalsIgnoreCase(binders.get(i).getBinderMac())) {
                return binders.get(i);
            }
        }
        return null;
    }

    /**
     * Like findBinder, but also returns entries in state removed. RemoveBinderCallback relies on
     * this because the entry it drops is in that state.
     */
    private synchronized BinderDevice findAnyBinder(String binderId) {
        if (binderId == null) {
            return null;
        }
        int cnt = binders.size();
        for (int i = 0; i < cnt; i++) {
            if (binderId.equalsIgnoreCase(binders.get(i).getBinderMac())) {
                return binders.get(i);
            }
        }
        return null;
    }

    /**
     * Stamps the current network identity on the device, then picks the bind type. MAC-key mode
     * makes the entry local and normal; otherwise it is cloud-bound and new. A rid of -1, or one
     * not exactly 32 characters long, forces local; for example, a 31-character rid under a
     * non-MAC key gives type 1 and state normal. Only new entries are uploaded.
     */
    public synchronized void addNew(ParcelDeviceData device) {
        Logger.debug(logTag, "enter addNew: ip: " + device.address + " cp: " + device.operator);
        device.ssid = getSsid();
        device.bssid = getBssid();
        device.keyset = getKeyset();
        BinderDevice b = new BinderDevice(device);
        String rid = b.getRid();
        if (isMacKey.get()) {
            b.setBindType(1);
            b.setState("normal");
        } else {
            b.setBindType(2);
            b.setState("new");
        }
        // binders without a valid rid stay local
        if (rid.equalsIgnoreCase("-1") || (rid.length() != 32)) {
            b.setBindType(1);
            b.setState("normal");
        }
        binders.add(b);
        Logger.error(logTag, "test binder added 2,size: " + binders.size());
        writeBindersAsync();
        if (b.getState().equalsIgnoreCase("new")) {
            CloudBinderManager.CloudCallback addCallback = new AddBinderCallback(b);
            binderServer.addBinder(b, addCallback, false);
        }
        Logger.debug(logTag, "addNew done");
    }

    /**
     * Finishes an upload. On status 0 the entry with this MAC is set to normal and the file saved;
     * if no such entry exists, this device is re-added as normal. A parse error reports 100 with
     * the binder's MAC, and a non-zero status or a result other than 1 is reported unchanged.
     */
    class AddBinderCallback implements CloudBinderManager.CloudCallback {

        BinderDevice binder;

        public AddBinderCallback(BinderDevice bd) {
            binder = bd;
        }

        @Override
        public void onCloudResult(Bundle bundle) {
            Logger.debug(logTag, "action: " + bundle.getString("action") + " result: "
                    + bundle.getInt("result"));
            if (bundle.getInt("result") == 1) {
                JSONObject json = null;
                try {
                    json = new JSONObject(bundle.getString("jsonContent"));
                } catch (JSONException e1) {
                    listener.onBinderMessage(binder.getBinderMac(), bundle.getString("action"), 100);
                    e1.printStackTrace();
                }
                if (json == null || json.optInt("status") != 0) {
                    // a parse failure has already been reported above
                    if (json != null) {
                        Logger.error(logTag, "add binder to server error: " + json.optInt("status"));
                        listener.onBinderMessage(binder.getBinderMac(), bundle.getString("action"),
                                json.optInt("status"));
                    }
                } else {
                    // handle if already exists
                    BinderDevice b = findBinder(binder.getBinderMac());
                    // An entry replaced meanwhile by updateBinder or a merge is found by MAC, so
                    // the current object is marked rather than the one held here.
                    if (b != null) {
                        b.setState("normal");
                    } else {
                        binder.setState("normal");
                        synchronized (binders) {
                            binders.add(binder);
                            Logger.error(logTag,
                                    "test binder added 1,size: " + binders.size());
                        }
                    }
                    writeBindersAsync();
                }
            } else {
                listener.onBinderMessage(binder.getBinderMac(), bundle.getString("action"),
                        bundle.getInt("result"));
            }
        }
    }

    /**
     * Finishes an unbind. On status 0 the entry is dropped from the list whatever its state, and
     * the file is saved. Otherwise the listener is told and the entry stays in state removed. A
     * result other than 1 is reported as 100.
     */
    class RemoveBinderCallback implements CloudBinderManager.CloudCallback {

        public String binderId;

        public RemoveBinderCallback(String bid) {
            binderId = bid;
        }

        @Override
        public void onCloudResult(Bundle bundle) {
            if (bundle.getInt("result") == 1) {
                JSONObject json = null;
                try {
                    json = new JSONObject(bundle.getString("jsonContent"));
                } catch (JSONException e1) {
                }

                if (json == null || json.optInt("status") != 0) {
                    if (json != null) {
                        Logger.error(logTag, "add binder to server error: " + json.optInt("status"));
                    }
                    listener.onBinderMessage(binderId, bundle.getString("action"),
                            bundle.getInt("status"));
                } else {
                    BinderDevice b = findAnyBinder(binderId);
                    synchronized (binders) {
                        binders.remove(b);
                    }
                    writeBindersAsync();
                }
            } else {
                listener.onBinderMessage(binderId, bundle.getString("action"), 100);
            }

        }
    }

    /**
     * Acts only on entries not already removed, and listeners are told on the handler thread. A
     * cloud-bound entry is marked removed and saved, and leaves the list only after the server
     * confirms in RemoveBinderCallback. Other entries are dropped and saved at once.
     */
    public synchronized void removeBinder(String binderId) {
        Logger.debug(logTag, "enter removeBinder");
        BinderDevice b = findBinder(binderId);
        if (b != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onWolDeviceChanged(b.toParcelDeviceData());
                }
            });
            if (b.getBindType() == 2) {
                b.setState("removed");
                writeBindersAsync();
                RemoveBinderCallback removeCallback = new RemoveBinderCallback(binderId);
                // call cloud delete
                binderServer.unbindBinder(b, removeCallback);
            } else {
                binders.remove(b);
                writeBindersAsync();
                Logger.info(logTag, "normal binder is removed: " + binderId);
            }

        }
    }

    /**
     * In MAC-key mode each entry not in state removed gets a quick reachability check. Otherwise
     * the cloud list is queried and merged, which also pings every cloud entry.
     */
    public synchronized void checkBinders() {
        if (isMacKey.get()) {
            int cnt = binders.size();
            Logger.info(logTag, "enter quick alive check, size: " + cnt);
            if (binderStore != null && cnt > 0) {
                for (int i = 0; i < cnt; i++) {
                    BinderDevice bd = binders.get(i);
                    if (bd.getState().equalsIgnoreCase("removed")) {
                        continue;
                    }
                    binderStore.quickCheck(bd);
                }
            }
        } else {
            queryCloudBinders();
        }
    }

    /**
     * return all available binders
     */
    public void getBinders(List<ParcelDeviceData> out) {
        // Appends a new ParcelDeviceData for each entry not in state removed, without clearing out
        // first; the work is done under the list lock.
        synchronized (binders) {
            int cnt = binders.size();
            Logger.info(logTag, "test binder added 11,size: " + cnt);
            if ((cnt > 0)) {
                for (int i = 0; i < cnt; i++) {
                    BinderDevice b = binders.get(i);
                    if (b.getState().equalsIgnoreCase("removed")) {
                        continue;
                    }
                    Logger.info(logTag, "binder ip: " + b.getBinderIp()
                            + " isLocal: " + b.isOnLocalNetwork() + " rid:" + b.getRid()
                            + " milinkVer: " + b.getMilinkVer());
                    out.add(new ParcelDeviceData(b.toParcelDeviceData()));
                }
            }

        }
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        Logger.debug(logTag, "current bssid: " + bssid);
        return bssid;
    }

    public String getKeyset() {
        Logger.debug(logTag, "current keyset: " + keyset);
        return keyset;
    }

    /**
     * Empties the in-memory list, leaving the file as it is, and unregisters the receiver if it is
     * registered.
     */
    public void release() {
        synchronized (binders) {
            binders.clear();
        }
        if (receiverRegistered) {
            context.unregisterReceiver(wifiReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Runs on the handler thread after setBinderKey's worker. It fills ssid, bssid and keyset from
     * the connected Wi-Fi network. If either manager is unavailable they are cleared; if Wi-Fi is
     * off, or on but not connected, they keep their old values. Any exception clears all three.
     */
    private void checkSsid() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            Logger.warn(logTag, "wifi manager is not ready, reinit service");
            ssid = "";
            bssid = "";
            keyset = "";
            return;
        }
        try {
            if (wifiEnabledState == wifiManager.getWifiState()) {
                Logger.info(logTag, "wifi enabled");
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                if (cm == null) {
                    Logger.warn(logTag, "connectivity manager is not ready, reinit service");
                    ssid = "";
                    bssid = "";
                    keyset = "";
                    return;
                }

                // Only a connected Wi-Fi network updates the identity.
                NetworkInfo _wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (_wifi != null && _wifi.isConnected()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    ssid = wifiInfo.getSSID();
                    ssid = ssid.replace("\"", "");
                    if (ssid.isEmpty()) {
                        Logger.warn(logTag, "empty ssid2");
                        listener.onBinderMessage(null, null, -3);
                    }
                    List<WifiConfiguration> configuredNetworks = wifiManager
                            .getConfiguredNetworks();
                    bssid = wifiInfo.getBSSID();
                    if (bssid == null) {
                        bssid = "";
                        listener.onBinderMessage(null, null, -1);
                    }

                    // Same quoted-name comparison as in the receiver, with the last match winning.
                    // A null list from getConfiguredNetworks throws here and is caught, which
                    // clears the identity.
                    for (WifiConfiguration config : configuredNetworks) {
                        if (wifiInfo.getSSID().equals(config.SSID)) {
                            keyset = config.allowedKeyManagement.toString();
                        }
                    }
                    Logger.info(logTag, "in CheckSSID: " + ssid);
                    Logger.info(logTag, "BSSID: " + bssid);
                    Logger.info(logTag, "keyset: " + keyset);
                }
            }

        } catch (Exception e) {
            ssid = "";
            bssid = "";
            keyset = "";
            e.printStackTrace();
        }

    }

    /**
     * Only network-state changes are delivered. This broadcast is sticky, so the receiver usually
     * runs right after registration with the current state, reloading binders if connected.
     */
    private void registerWifiReceiver() {
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(wifiReceiver, filter);
        Logger.debug(logTag, "Register wifi BCR success");
        receiverRegistered = true;
    }

    /**
     * Posted to the handler thread and acts only while a BSSID is known. Each entry on the local
     * network is set to local 0 and status 0, and the listener gets a copy with the same values.
     * The network identity is then cleared, so a second disconnect before a reconnect sends
     * nothing.
     */
    private void offlineAllBinders() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if ((bssid != null) && !bssid.isEmpty()) {
                    for (int i = 0; i < binders.size(); i++) {
                        if (binders.get(i).isOnLocalNetwork()) {
                            ParcelDeviceData tvDevice = binders.get(i).toParcelDeviceData();
                            tvDevice.local = 0;
                            tvDevice.status = 0;
                            binders.get(i).setLocal(0);
                            binders.get(i).setStatus(0);
                            listener.onBinderOffline(tvDevice);
                        }
                    }
                }
                ssid = "";
                bssid = "";
                keyset = "";
            }
        });
    }
}
