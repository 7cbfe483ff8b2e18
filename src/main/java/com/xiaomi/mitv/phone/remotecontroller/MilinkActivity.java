/*
 * An abstract base activity that binds to AirkanService when created and, once the bound
 * AirkanClient arrives, forwards device discovery, selection, commands and UDT queries to it;
 * while unbound the forwarding methods return null, false or -1, or do nothing. Listeners set by
 * subclasses are kept in fields so they can be added at once if the client is bound, or later in
 * registerAirkanCallbacks when onServiceConnected runs; onDestroy removes them before unbinding.
 * While the static flag staticDeviceEnabled is set, several getters answer from staticDevice
 * instead of the client. The activity also powers on a TV by infrared, BLE advertising, an RFCOMM
 * packet or WolManager.wakeOnLan, chosen from the device's platformId and wol fields. It retries
 * selecting targetMac on the main handler through scheduleReconnect.
 */
package com.xiaomi.mitv.phone.remotecontroller;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;

import com.evlerio.airkan.common.MdnsExtraData;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.phone.remotecontroller.airkan.AirkanClient;
import com.evlerio.phone.remotecontroller.airkan.AirkanService;
import com.evlerio.remotecontroller.phone.connection.DeviceManager;
import com.evlerio.remotecontroller.phone.connection.RemoteControlManager;
import com.evlerio.remotecontroller.phone.util.AppInfo;
import com.xiaomi.milink.udt.api.UdtConnection;
import com.xiaomi.mitv.assistantcommon.WolManager;
import com.xiaomi.mitv.assistantcommon.infrared.IrCodes;
import com.xiaomi.mitv.assistantcommon.infrared.IrCommand;
import com.xiaomi.mitv.assistantcommon.infrared.IrManager;
import com.xiaomi.mitv.phone.remotecontroller.common.statistics.StatisticsManager;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManager;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManagerImpl;
import com.xiaomi.mitv.phone.remotecontroller.keyevent.RCKeyEventManager;
import com.xiaomi.mitv.phone.remotecontroller.settings.RcSettings;
import com.xiaomi.mitv.socialtv.common.net.AppRequestParams;
import com.xiaomi.mitv.socialtv.common.util.CryptoUtil;
import com.xiaomi.stats.tracker.StatsTracker;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MilinkActivity extends AbstractAnimatorActivity {

    /**
     * Returns null unless the Application object implements StatisticsManagerProvider, so callers
     * must check the result for null.
     */
    public StatisticsManager getStatisticsManager() {
        if (getApplication() instanceof StatisticsManager.StatisticsManagerProvider) {
            return ((StatisticsManager.StatisticsManagerProvider) getApplication()).get();
        }
        return null;
    }

    public String getDeviceMac(ParcelDeviceData data) {
        return data.mac;
    }

    /**
     * Reuses the one mdnsExtraData parser, so each call overwrites what the previous call parsed;
     * that parser is created in onCreate, so calling this earlier throws NullPointerException. The
     * empty-string concatenation gives the decimal form, e.g. a platform id of 42 becomes "42".
     */
    public String getPlatformIdString(ParcelDeviceData data) {
        mdnsExtraData.parseExtraData(data.url);
        return "" + mdnsExtraData.getPlatformId();
    }

    /**
     * Returns null, not an empty list, while the service is unbound.
     */
    public List<ParcelDeviceData> getAvailableDevices() {
        return airkanClient != null ? airkanClient.getAvailableDevices() : null;
    }


    public void releaseAirkan() {
        if (airkanClient != null) {
            airkanClient.release();
        }
    }

    public DeviceManager getDeviceManager() {
        return airkanClient != null ? airkanClient.getDeviceManager() : null;
    }

    /**
     * In static mode the key is the MD5 of the static device's mac, so staticDevice must be
     * non-null whenever staticDeviceEnabled is true, or this throws NullPointerException.
     */
    public String getDeviceKey() {
        return staticDeviceEnabled ? CryptoUtil.md5(staticDevice.mac) : (airkanClient != null ? airkanClient
            .getDeviceExtra() : null);
    }

    /**
     * Yields -1 while unbound; getTvBoxIdentity treats this same status code as a platform id.
     */
    public int getStatusCode() {
        return staticDeviceEnabled ? staticDevice.platformId :  (airkanClient != null ? airkanClient.getStatusCode()
                : -1);
    }

    /**
     * In static mode this returns the static device's mac, not a name.
     */
    public String getDeviceName() {
        return staticDeviceEnabled ? staticDevice.mac : (airkanClient != null ? airkanClient
            .getDeviceName() : null);
    }

    /**
     * Static mode counts as connected without consulting the client at all.
     */
    public boolean isConnected() {
        return staticDeviceEnabled ? true :  (airkanClient != null ? airkanClient
                .isConnected() : false);
    }

    /**
     * Static mode is not consulted here or in isDataConnected, so these can report false while
     * isConnected reports true.
     */
    public boolean isCtrlConnected() {
        return airkanClient != null ? airkanClient.getUdtManager().isUdtCtrlConnect() : false;
    }

    public boolean isDataConnected() {
        return airkanClient != null ? airkanClient.getUdtManager().isUdtDataConnect() : false;
    }

    /**
     * notifyMessageCallback, reconnectTask and getConnectedMac all read the selection through this
     * method, so they also honour static mode.
     */
    public ParcelDeviceData getSelectedDevice() {
        return staticDeviceEnabled ? staticDevice :  (airkanClient != null ? airkanClient
                .getSelectedDevice() : null);
    }

    public interface MessageCallbackIdentity {
        void onIdentity(AppRequestParams identity);
    }

    /**
     * A null callback makes this a no-op. The local identity is computed before any remote call so
     * that every outcome can fall back to it: no UDT manager (answered synchronously), a reply
     * that AppRequestParams.fromJson cannot turn into an identity, or a failed request. Each of
     * these paths calls the callback once.
     */
    public void fetchIdentity(final MessageCallbackIdentity callback) {
        Log.i(logTag, "fetchIdentity");
        if (callback != null) {
            final AppRequestParams local = getLocalIdentity();

            UDTClientManager udtManager = getUdtManager();
            Log.i(logTag, "udtManager: " + udtManager);
            if (udtManager == null) {
                callback.onIdentity(local);
            } else {
                udtManager.getMethodInvoker().getIdentity(new UDTClientManagerImpl.UDTCallBack() {
                    @Override
                    public void onSuccess(JSONObject json, byte[] bytes) {
                        // fromJson can yield null, and that case falls back to the local identity
                        // below.
                        AppRequestParams identity = AppRequestParams.fromJson(json);
                        Log.i(logTag, "onSuccess, identity: " + identity +
                                ", json: " + json);
                        if (identity != null) {
                            callback.onIdentity(identity);
                        } else {
                            callback.onIdentity(local);
                        }
                    }

                    @Override
                    public void onFailed(JSONObject error, String message) {
                        Log.i(logTag, "onFailed, identity is null");
                        callback.onIdentity(local);
                    }

                    @Override
                    public void onProgressUpdate(int progress, int length) {

                    }
                });
            }
        }
    }

    /**
     * Prefers the TV box identity and falls back to the local one when the client is unbound or
     * its status code is not a TV box.
     */
    public AppRequestParams getIdentity() {
        return getTvBoxIdentity() != null ? getTvBoxIdentity() : getLocalIdentity();
    }

    /**
     * User and device id come from AppInfo; only the app id is supplied by the caller.
     */
    private AppRequestParams createIdentity(int appId) {
        return new AppRequestParams(AppInfo.getUserId(this), AppInfo.getDeviceId(this), appId);
    }

    public AppRequestParams getTvBoxIdentity() {
        AppRequestParams identity = null;
        // The identity is built from the client's device name, device extra and status code, in
        // the constructor slots that getLocalIdentity fills with user id, device id and app id.
        // Returns null unless the client is bound and isTvBox accepts the status code.
        if (airkanClient != null && AppRequestParams.isTvBox(airkanClient.getStatusCode())) {
            int platformId = airkanClient.getStatusCode();
            Log.i(logTag, "platformId: " + platformId + ", tvBox: "
                    + AppRequestParams.isTvBox(platformId));
            identity = new AppRequestParams(airkanClient.getDeviceName(), airkanClient.getDeviceExtra(), airkanClient.getStatusCode());
        }
        return identity;
    }

    public AppRequestParams getDefaultIdentity() {
        // Uses the fixed app id 300 instead of AppInfo.getAppId, which is the only difference from
        // getLocalIdentity.
        return createIdentity(300);
    }

    public AppRequestParams getLocalIdentity() {
        return new AppRequestParams(AppInfo.getUserId(this),
                AppInfo.getDeviceId(this), AppInfo.getAppId(this));
    }

    public void sendCommand(String cmd, long ttl, int cmdId, int size, String sender) {

        if (airkanClient != null) {
            // Commands are dropped silently while the service is unbound.
            airkanClient.sendCommand(cmd, ttl, cmdId, size, sender);
        }
    }

    public UDTClientManager getUdtManager() {
        return airkanClient != null ? airkanClient.getUdtManager() : null;
    }

    public RemoteControlManager getConnection() {
        return airkanClient != null ? airkanClient.getConnection() : null;
    }

    /** Plays episode ci of the catalogue video mediaId on the connected TV, over the RC link. */
    public void playMedia(String name, long mediaId, int ci, int source, String url) {
        // AirkanException is logged and swallowed, and nothing happens while unbound, so callers
        // get no signal that playback was not started.
        RemoteControlManager connection = getConnection();
        if (connection != null) {
            try {
                connection.play(name, mediaId, ci, source, url);
            } catch (com.evlerio.airkan.common.AirkanException e) {
                Log.e(logTag, "playMedia: " + e);
            }
        }
    }

    public RCKeyEventManager getKeyEventManager() {
        // keyEventManager is created only in registerAirkanCallbacks, so this returns null until
        // the service has connected.
        return keyEventManager;
    }

    public void setDiscoveryEnabled(boolean enabled) {
        if (airkanClient != null) {
            airkanClient.setDiscoveryEnabled(enabled);
        }
    }

    public void refresh() {

        if (airkanClient != null) {
            airkanClient.refresh();
        }
    }

    public void setDeviceSelected(String uuid, boolean selected) {
        if (airkanClient != null) {
            airkanClient.setDeviceSelected(uuid, selected);
        }
    }

    public void setDeviceEnabled(String uuid, boolean enabled) {
        if (airkanClient != null) {
            airkanClient.setDeviceEnabled(uuid, enabled);
        }
    }

    public void disableDevice(String uuid) {
        // Shorthand for setDeviceEnabled(uuid, false).
        setDeviceEnabled(uuid, false);
    }

    public void setDeviceActive(String mac, boolean isAlive) {
        if (airkanClient != null) {
            airkanClient.setDeviceActive(mac, isAlive);
        }
    }

    public void connectByMac(String addr, String mac, String alias) {
        Log.d(logTag, "enter connectOnDemand: " + addr + " mac: " + mac + " alias: " + alias);
        // All three arguments must be non-null and non-empty, or the request is logged and
        // dropped.
        if (mac == null || addr == null || mac.isEmpty() || addr.isEmpty() || alias == null || alias.isEmpty()) {
            Log.w(logTag, "invalid connect request");
            return;
        }
        try {
            // This sleep blocks whichever thread called the method for 500 ms before the device
            // manager is consulted.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (getDeviceManager() != null) {
            // The mac is lowercased both for addBinderByMac and for setDeviceSelected so both
            // calls use the same key; a negative result from addBinderByMac counts as failure.
            if (getDeviceManager().addBinderByMac(mac.toLowerCase(), addr, alias) >= 0) {
                setDeviceSelected(mac.toLowerCase(), true);
                Log.e(logTag, "landing connect to ip: " + addr);
            } else {
                Log.e(logTag, "connectOnDemand failed: " + mac.toLowerCase());
            }
        } else {
            Log.w(logTag, "devicemanger is not ready yet");
        }
    }

    public void connectByDevice(final ParcelDeviceData device) {
        if (device == null) {
            return;
        }
        Log.d(logTag, "enter connectOnDemand by pdd: " + device.address + " mac: " + device.mac + " alias: " + device.alias);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (getDeviceManager() != null) {
            // After a non-negative registerBinder result, selection is posted to the main handler
            // one second later; unlike connectByMac, the mac is passed exactly as the device holds
            // it.
            if (getDeviceManager().registerBinder(device) >= 0) {
               handler.postDelayed(new Runnable() {
                   @Override
                   public void run() {
                       setDeviceSelected(device.mac, true);
                       Log.e(logTag, "landing connect to ip: " + device.address);
                   }
               }, 1000);

            } else {
                Log.e(logTag, "connectOnDemand failed: " + device.mac);
            }
        } else {
            Log.w(logTag, "devicemanger is not ready yet");
        }
    }

    public interface MessageCallback {
        void onMessage(String info);
    }


    public void setIntListener(AirkanClient.IntCallback listener) {
        // The listener is stored so registerAirkanCallbacks can add it if the service binds later;
        // when already bound it is added now and given the current operator code at once, unless
        // that code is -1.
        intListener = listener;
        if (airkanClient != null) {

            airkanClient.addIntListener(intListener);

            if (airkanClient.getOperatorCode() != -1) {
                listener.onCode(airkanClient.getOperatorCode());
            }
        }
    }

    public void setDeviceUpdateCallback(AirkanClient.DeviceUpdateCallback callback) {
        // Stored for late registration in registerAirkanCallbacks and for removal in onDestroy.
        deviceUpdateCallback = callback;
        if (airkanClient != null) {
            airkanClient.addDeviceCallback(this.deviceUpdateCallback);
        }
    }

    public void setUdtConnectListener(UDTClientManagerImpl.UdtConnectListener listener) {
        udtConnectListener = listener;
        // A null listener is stored but never passed to the client.
        if (airkanClient != null && udtConnectListener != null) {
            airkanClient.addUdtConnectListener(this.udtConnectListener);
        }
    }

    public void setDeviceListListener(AirkanClient.DeviceListListener listener) {
        deviceListListener = listener;
        if (airkanClient != null && deviceListListener != null) {
            airkanClient.addConnectionListener(deviceListListener);
            // The listener is immediately given the current available devices, so it does not wait
            // for the next change to learn the list.
            deviceListListener.onDeviceListChanged(getAvailableDevices());
        }
    }



    public void setDeviceSelectionListener(AirkanClient.DeviceSelectionListener listener) {
        deviceSelectionListener = listener;
        if (airkanClient != null) {
            airkanClient.addDeviceListener(deviceSelectionListener);
            // The listener starts with the currently connected devices as soon as it is added.
            deviceSelectionListener.onDeviceListUpdated(airkanClient.getConnectedDevices());
        }
    }


    public void setMessageCallback(MessageCallback messageCallback) {
        // Only stored; it is invoked through notifyMessageCallback when the video event listener
        // reports an auth result.
        this.messageCallback = messageCallback;
    }

    /** Tells the message callback the name of the connected TV (null when none), on the main thread. */
    private void notifyMessageCallback() {
        // Posting moves the callback to the handler's thread, and isConnected and
        // getSelectedDevice are read when the Runnable runs, not when it was posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ParcelDeviceData device = isConnected() ? getSelectedDevice() : null;
                if (messageCallback != null) {
                    messageCallback.onMessage(device != null ? device.name : null);
                }
            }
        });
    }


    /** Where the user came from, for the statistics: the "src" extra of the intent that started the page. */
    public String getStatisticsSource() {
        return getIntent() == null ? null : getIntent().getStringExtra("src");
    }

    /**
     * Sent to the service as the "support_binder" bind extra in onCreate; subclasses override it
     * to change that request.
     */
    public boolean supportBinder() {
        return false;
    }

    /**
     * Sent to the service as the "autoconnect" bind extra in onCreate.
     */
    public boolean shouldAutoConnect() {
        return true;
    }

    /**
     * onCreate appends this to logTag, so a subclass named RemoteActivity logs under
     * "MilinkActivity:RemoteActivity".
     */
    protected String getActivityName() {
        return this.getClass().getSimpleName();
    }

    /**
     * Set in onServiceConnected and cleared on disconnect and in onDestroy; every forwarding
     * method checks it for null before use.
     */
    private AirkanClient airkanClient;
    private MdnsExtraData mdnsExtraData;
    private RCKeyEventManager keyEventManager;
    /**
     * Guards the bindService call in onCreate and the unbindService call in onDestroy, so the
     * service is unbound only if it was bound.
     */
    private volatile AtomicBoolean serviceBound = new AtomicBoolean(false);
    /**
     * Protected for subclasses; when set, onDestroy quits it and also drops the handler.
     */
    protected HandlerThread workThread;
    private boolean initialized = false;
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs the
     * activity; reconnect retries, delayed selection, Bluetooth shut-off and message callbacks all
     * run there.
     */
    private Handler handler = new Handler();
    private boolean enabled = true;
    /**
     * The device reconnectTask keeps trying to select; subclasses set it before calling
     * scheduleReconnect.
     */
    protected String targetMac;

    /**
     * Created lazily by getIrCodes.
     */
    private IrCodes irCodes;
    WolManager wolManager = new WolManager();

    private String logTag = "MilinkActivity";

    /**
     * These static fields are shared by every instance of every subclass, so turning static mode
     * on in one screen affects the getters of all of them.
     */
    public static boolean staticDeviceEnabled = false;
    public static ParcelDeviceData staticDevice = null;
    public static String staticExtra = "";

    /** The cloud remote: whether a remote TV is in use, which one, and its last described status. */
    public static boolean sRemoteSelected = false;
    /**
     * Static like the other s fields, so the remote selection is shared across all these
     * activities.
     */
    public static ParcelDeviceData sRemoteDevice = null;
    public static String sRemoteStatus = "";


    /**
     * Remembered so they can be registered after a late bind in registerAirkanCallbacks and
     * removed from the client in onDestroy.
     */
    private AirkanClient.IntCallback intListener = null;
    private AirkanClient.DeviceListListener deviceListListener = null;
    private AirkanClient.DeviceSelectionListener deviceSelectionListener = null;
    private UDTClientManagerImpl.UdtConnectListener udtConnectListener = null;
    private AirkanClient.DeviceUpdateCallback deviceUpdateCallback = null;
    private MessageCallback messageCallback = null;

    /**
     * Registered in registerAirkanCallbacks and removed in onDestroy; success and failure of auth
     * both just refresh the message callback with the current connection state.
     */
    private RemoteControlManager.VideoEventListener videoEventListener = new RemoteControlManager.VideoEventListener() {
        @Override
        public void onAuthSuccess() {
            notifyMessageCallback();
        }

        @Override
        public void onAuthFailure() {
            notifyMessageCallback();
        }

        @Override
        public void onError(String e) {
            // Errors are only logged; no state changes on an error.
            Log.w(logTag, e);
            if (e.contains("err=-5")) {
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder paramIBinder) {
            Log.d(logTag, "onServiceConnected");
            // The binder is cast to AirkanClient.ClientBinder, so binding to any other binder type
            // throws ClassCastException here.
            airkanClient = ((AirkanClient.ClientBinder) paramIBinder).getClient();

            serviceBound.set(true);
            // airkanClient must be assigned before this call, because registerAirkanCallbacks uses
            // it without a null check.
            registerAirkanCallbacks();
            Log.i(logTag, "end bind airkan service,  " + System.currentTimeMillis());

            // If the client is ready the two hooks run now, otherwise once its connect callback
            // fires; in both branches onAirkanReady runs before connectByIntent.
            if (airkanClient.isReady()) {
                onAirkanReady();
                connectByIntent();
            } else {
                airkanClient.addConnectCallback(new AirkanClient.SimpleCallback() {
                    @Override
                    public void onEvent() {
                        onAirkanReady();
                        connectByIntent();
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(
                ComponentName paramAnonymousComponentName) {
            Log.d(logTag, "onServiceDisconnected!");
            // Clearing the client turns every forwarding method into a no-op; the listener fields
            // are kept, so a later onServiceConnected registers them again.
            serviceBound.set(false);
            airkanClient = null;
        }
    };

    //reconnect
    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            // Each run selects targetMac and reposts itself five seconds later while nothing is
            // selected, targetMac is set and retries remain; otherwise it zeroes retryCount, which
            // ends the chain. If setDeviceSelected throws, the repost and decrement are skipped,
            // so the chain also ends.
            if (getSelectedDevice() == null && targetMac != null && retryCount > 0) {
                try {
                    setDeviceSelected(targetMac, true);
                    handler.postDelayed(reconnectTask, 5000);
                    --retryCount;
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else {
                retryCount = 0;
            }
        }
    };
    /**
     * Written by scheduleReconnect, decremented by reconnectTask and zeroed by LinkHelper.stop.
     */
    private int retryCount;


    /**
     * Extends the log tag, creates the extra-data parser and binds AirkanService with
     * BIND_AUTO_CREATE, so the service is started if it is not running; the result arrives in
     * serviceConnection.
     */
    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        logTag += ":" + getActivityName();
        mdnsExtraData = new MdnsExtraData();
        if (!serviceBound.get()) {
            Intent localIntent = new Intent();
            localIntent.setClass(this, AirkanService.class);
            Bundle localBundle = new Bundle();
            // The bind extras carry the subclass choices from supportBinder and shouldAutoConnect
            // plus a JSON "extra" string holding a "clientid" key.
            localBundle.putBoolean("support_binder", supportBinder());
            localBundle.putBoolean("autoconnect", shouldAutoConnect());
            JSONObject json = new JSONObject();
            try {
                json.put("clientid", "YOUR_CLIENT_ID");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            localBundle.putString("extra", json.toString());
            localIntent.putExtras(localBundle);
            Log.i(logTag, "start bind airkan service,  " + System.currentTimeMillis());
            bindService(localIntent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(logTag, "onNewIntent");
        super.onNewIntent(intent);
        // Replacing the intent lets getStatisticsSource read the "src" extra of the newest intent,
        // not the one that first created the activity.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        Log.i(logTag, "onResume");
        super.onResume();
    }

    @Override
    protected void onStop() {
        Log.i(logTag, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(logTag, "onDestroy");

        // Pending reconnect retries are cancelled first so none runs against a destroyed activity.
        handler.removeCallbacks(reconnectTask);

        // Every listener this activity gave the client is removed before unbinding, so the
        // service-side client keeps no references back to this activity.
        if (airkanClient != null) {
            airkanClient.removeVideoEventListener(videoEventListener);
            if (intListener != null) {
                airkanClient.removeIntListener(intListener);
            }
            if (deviceListListener != null) {
                airkanClient.removeConnectionListener(deviceListListener);
            }
            if (deviceSelectionListener != null) {
                airkanClient.removeDeviceListener(deviceSelectionListener);
            }
            if (udtConnectListener != null) {
                airkanClient.unregisterUdtListener(this.udtConnectListener);
            }
            if (deviceUpdateCallback != null) {
                airkanClient.removeDeviceCallback(this.deviceUpdateCallback);
            }
        }

        // unbindService does not trigger onServiceDisconnected, so the bound flag and client field
        // are reset here by hand.
        if (serviceBound.get()) {
            unbindService(this.serviceConnection);
            serviceBound.set(false);
            airkanClient = null;
            Log.i(logTag, "unbindServices");
        }

        // The handler is set to null only when a work thread exists; later posts such as
        // scheduleReconnect would then throw, which is why LinkHelper.stop checks the handler for
        // null.
        if (workThread != null) {
            workThread.quit();
            handler = null;
        }
        super.onDestroy();
    }


    /**
     * Runs once the service connects: it creates the key event manager for the new client, adds
     * every stored listener and replays current state to it (operator code, available devices,
     * connected devices, connected UDT channels), so listeners set before binding catch up with
     * what happened before.
     */
    private void registerAirkanCallbacks() {
        keyEventManager = new RCKeyEventManager(MilinkActivity.this, airkanClient);

        if (intListener != null) {

            airkanClient.addIntListener(intListener);

            if (airkanClient.getOperatorCode() != -1) {
                intListener.onCode(airkanClient.getOperatorCode());
            }
        }
        if (deviceListListener != null) {
            airkanClient.addConnectionListener(deviceListListener);
            deviceListListener.onDeviceListChanged(airkanClient.getAvailableDevices());
        }
        if (deviceSelectionListener != null) {
            airkanClient.addDeviceListener(deviceSelectionListener);
            deviceSelectionListener.onDeviceListUpdated(airkanClient.getConnectedDevices());
        }

        if (this.udtConnectListener != null) {
            airkanClient.addUdtConnectListener(this.udtConnectListener);
        }

        if (this.deviceUpdateCallback != null) {
            airkanClient.addDeviceCallback(this.deviceUpdateCallback);
        }

        airkanClient.addVideoEventListener(videoEventListener);
        // Data channels are reported before control channels.
        notifyDataClients();
        notifyCtrlClients();
    }

    /**
     * Reports each connected control-channel client to the UDT listener with the same two true
     * flags notifyDataClients passes; only the channel id differs from call to call.
     */
    private void notifyCtrlClients() {
        if (airkanClient != null && airkanClient.getUdtManager() != null) {
            List<UdtConnection> clients = airkanClient.getUdtManager().getConnectCtrlUdtClients();
            for (UdtConnection client : clients) {
                if (client != null && udtConnectListener != null) {
                    udtConnectListener.onStatusChanged(true, true, client.getChannelId());
                }
            }
        }
    }

    private void notifyDataClients() {
        if (airkanClient != null && airkanClient.getUdtManager() != null) {
            List<UdtConnection> clients = airkanClient.getUdtManager().getConnectDataUdtClients();
            for (UdtConnection client : clients) {
                if (client != null && udtConnectListener != null) {
                    udtConnectListener.onStatusChanged(true, true, client.getChannelId());
                }
            }
        }
    }

    public boolean isStaticMode() {
        return staticDeviceEnabled;
    }

    /**
     * False whenever the device manager is unavailable, which disables the BLE path in
     * powerOnDevice.
     */
    protected boolean isBinderSupported(int platformId, String version) {
        return getDeviceManager() != null ? getDeviceManager().isBinderSupported(platformId, version) : false;
    }

    /**
     * Needs both an IR emitter on the phone and IrManager support for the platform's frequency.
     */
    protected boolean isIrSupported(int platformId) {
        return IrManager.getInstance(getApplicationContext()).hasIrEmitter()
                && IrManager.isFrequencySupported(platformId);
    }

    protected IrCodes getIrCodes() {
        if (irCodes == null) {
            irCodes = new IrCodes();
        }

        return irCodes;
    }

    /**
     * Does nothing, without an error, on phones with no IR emitter.
     */
    protected void sendIrCommand(IrCommand irCmd) {
        IrManager irManager = IrManager.getInstance(getApplicationContext());
        if (irManager.hasIrEmitter()) {
            irManager.sendCommand(irCmd, true, true);
        }
    }


    /**
     * Overwrites the retry count and posts the first attempt five seconds out. For example
     * scheduleReconnect(3) tries to select targetMac at 5, 10 and 15 seconds, and the run at 20
     * seconds finds the count at zero and stops, unless a device was selected earlier.
     */
    protected void scheduleReconnect(int retryCount) {
        this.retryCount = retryCount;
        handler.postDelayed(reconnectTask, 5000);
    }

    /**
     * The power-on channels are checked one after another, not as alternatives, so several can
     * fire at once. With platformId 613, wol 1, no IR support, a known binder name and a
     * BLE-capable Lollipop phone where isBinderSupported is true, BLE advertising, the RFCOMM
     * thread, wakeOnLan and the vibration all run. A null device only gets the IR power command.
     */
    public void powerOnDevice(ParcelDeviceData selectedDevice, boolean sendSecond) {
        if (selectedDevice == null) {
            sendIrPower(sendSecond);
        } else {

            int platformId = selectedDevice.platformId;
            final String version = selectedDevice.miVersion;
            // The stored binder name is used as the Bluetooth address for both BLE advertising and
            // RFCOMM; when it is null both of those paths are skipped.
            final String deviceAddr = getDeviceManager() != null ? getDeviceManager().loadBinderName(selectedDevice.mac) : null;

            if (isIrSupported(platformId)) {
                sendIrPower(sendSecond);
            }

            if (platformId >= 600) {
                if (isBinderSupported(platformId, version) && deviceAddr != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                        startBleAdvertising(deviceAddr);
                        StatsTracker.trackEvent("RC", "PowerOnAdv");
                    }

                }
            }


            if ((platformId < 600 && selectedDevice.wol == 0)
                    || platformId == 613
                    || platformId == 210) {
                if (!isIrSupported(platformId) && deviceAddr != null
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // connectBluetooth sleeps and performs a blocking socket connect, so it gets
                    // its own thread instead of running on the caller's.
                    Thread btThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            connectBluetooth(deviceAddr);
                        }
                    });
                    btThread.start();
                    StatsTracker.trackEvent("RC", "PowerOnBt");
                }
            }

            if (selectedDevice.wol != 0) {
                // Runs for any device whose wol field is non-zero, regardless of platform id or IR
                // support.
                wolManager.wakeOnLan(selectedDevice.address, selectedDevice.usingMac, true,
                        selectedDevice.rid, null);
                StatsTracker.trackEvent("RC", "PowerOnWol");
            }

            // Without IR support the phone vibrates 20 ms whenever the vibrator setting is on,
            // whichever other channels fired.
            if (!isIrSupported(platformId)) {
                if (RcSettings.isVibratorEnabled(this)) {
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(20);
                }
            }
        }
    }

    /**
     * Runs on a new thread: the power command, a 400 ms pause, then getCommand11 when sendSecond
     * is true. The event is tracked even when sendIrCommand found no emitter and sent nothing.
     */
    protected void sendIrPower(final boolean sendSecond) {
        Thread irThread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendIrCommand(getIrCodes().getPowerCommand());
                try {
                    Thread.sleep(400);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (sendSecond) {
                    sendIrCommand(getIrCodes().getCommand11());
                }

                StatsTracker.trackEvent("RC", "PowerOnIr");
            }
        });

        irThread.start();
    }

    /**
     * If the adapter is off it is switched on, given 600 ms, and scheduled to switch off again six
     * seconds later on the handler. An insecure RFCOMM socket to the fixed service UUID then
     * carries one framed JSON power key event. Returns false only when the manager, adapter,
     * socket or streams are missing; connect and write exceptions are logged, and the method still
     * returns true.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected boolean connectBluetooth(String macAddress) {
        try {
            Log.d(logTag, "Connecting device " + macAddress);
            UUID SPP_UUID = UUID.fromString("8ce255c0-200a-11e0-ac64-0905200c1a6a");
            BluetoothSocket btSocket = null;
            BluetoothManager m_bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (m_bluetoothManager == null) {
                return false;
            }
            BluetoothAdapter m_bluetoothAdapter = m_bluetoothManager.getAdapter();
            if (m_bluetoothAdapter == null) {
                return false;
            }
            if (!m_bluetoothAdapter.isEnabled()) {
                m_bluetoothAdapter.enable();
                try {
                    Thread.sleep(600);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final BluetoothAdapter adapter = m_bluetoothAdapter;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.disable();
                    }
                }, 6000);
            }

            // getRemoteDevice throws IllegalArgumentException for a malformed address; that
            // happens outside the inner try and escapes the method.
            BluetoothDevice btDevice = m_bluetoothAdapter.getRemoteDevice(macAddress);
            try {
                btSocket = btDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                if (btSocket == null) {
                    return false;
                }
                btSocket.connect();
                InputStream is = btSocket.getInputStream();
                OutputStream os = btSocket.getOutputStream();
                if (is == null || os == null) {
                    Log.e(logTag, "cannot create io streams " + macAddress);
                    return false;
                }

                JSONObject keyJson = new JSONObject();
                keyJson.put("cmd", "key");
                keyJson.put("keycode", KeyEvent.KEYCODE_POWER);

                // Encoded with the platform default charset. The payload
                // {"cmd":"key","keycode":26} is 26 bytes, so the last four header bytes become 0,
                // 0, 0, 26.
                byte[] packet = keyJson.toString().getBytes();
                int packetSize = packet.length;
                if (os != null) {
                    // 8-byte header: type bytes followed by the big-endian payload length
                    os.write(new byte[]{0, 1, 0, 0, (byte) (packetSize >> 24), (byte) (packetSize >> 16), (byte) (packetSize >> 8), (byte) packetSize});
                    os.write(packet, 0, packetSize);
                    os.flush();
                }

            } catch (Exception e1) {
                Log.d(logTag, "failed to connect device, " + e1.toString());

            } finally {
                // The socket is closed on every path once it was created, including after a failed
                // connect, after a 300 ms pause.
                if (btSocket != null) {
                    try {
                        Thread.sleep(300);
                        btSocket.close();
                    } catch (Exception e2) {

                        e2.printStackTrace();
                    }
                }
            }


            return true;

        } finally {
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected boolean startBleAdvertising(String macAddress) {
        BluetoothManager m_bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (m_bluetoothManager == null) {
            return false;
        }
        BluetoothAdapter m_bluetoothAdapter = m_bluetoothManager.getAdapter();
        if (m_bluetoothAdapter == null) {
            return false;
        }

        advertise(m_bluetoothAdapter, macAddress);
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void advertise(final BluetoothAdapter m_bluetoothAdapter, String macAddress) {

        // The advertiser is null while the adapter is off, so after enabling it the code waits 300
        // ms and re-polls up to five times at 100 ms intervals, returning silently if none
        // appears. These sleeps run on the thread that called powerOnDevice.
        BluetoothLeAdvertiser advertiser = m_bluetoothAdapter.getBluetoothLeAdvertiser();
        if (!m_bluetoothAdapter.isEnabled()) {
            try {
                m_bluetoothAdapter.enable();

                Thread.sleep(300);
                int retry = 0;

                while (advertiser == null && retry < 5) {
                    Thread.sleep(100);
                    advertiser = m_bluetoothAdapter.getBluetoothLeAdvertiser();
                    ++retry;
                }
                if (advertiser == null) {
                    return;
                }

                Thread.sleep(100);

                final BluetoothAdapter adapter = m_bluetoothAdapter;
                // Only an adapter this code switched on is switched off again, eleven seconds
                // later, after the ten-second advertising timeout set below has expired.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.disable();
                    }
                }, 11000);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Both overrides only call super, so the result of starting the advertisement is not
        // observed.
        AdvertiseCallback cb = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);
            }

            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);
            }
        };

        // Connectable advertising that stops on its own after 10000 ms.
        AdvertiseSettings settings = buildAdvertiseSettings(true, 10000);
        AdvertiseData data = buildAdvertiseData(macAddress);

        // A malformed mac makes buildAdvertiseData return null, and then nothing is advertised.
        if (settings != null && data != null) {
            try {
                advertiser.startAdvertising(settings, data, cb);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Balanced advertise mode with high transmit power; only connectability and timeout come from
     * the caller.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static AdvertiseSettings buildAdvertiseSettings(
            boolean connectable, int timeoutMillis) {
        AdvertiseSettings.Builder settingsBuilder =
                new AdvertiseSettings.Builder();
        settingsBuilder.setAdvertiseMode(AdvertiseSettings
                .ADVERTISE_MODE_BALANCED);
        settingsBuilder.setConnectable(connectable);
        settingsBuilder.setTimeout(timeoutMillis);
        settingsBuilder.setTxPowerLevel(
                AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        return settingsBuilder.build();
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static AdvertiseData buildAdvertiseData(String mac) {
        byte[] bytes = {0, 0, 0, 0, 0, 0};

        if (mac != null) {
            String[] items = mac.split(":");
            if (items.length >= 6) {
                for (int i = 0; i < 6; ++i) {
                    if (items[i].length() != 2) {
                        return null;
                    }
                }
                // the MAC address bytes are embedded into the advertised service UUID
                String serviceIdString = String.format("00%s%s%s-%s%s-%s01-00ff-030501020100",
                        items[0], items[1], items[2], items[3], items[4], items[5]);
                ParcelUuid parcelUuid = ParcelUuid.fromString(serviceIdString);


                AdvertiseData.Builder b = new AdvertiseData.Builder();
                b.addServiceUuid(parcelUuid);
                return b.build();
            }
        }

        return null;
    }

    /**
     * Subclass hook that runs once the client reports ready, always just before connectByIntent;
     * empty by default.
     */
    protected void onAirkanReady() {
    }

    /** Connects the TV the starting intent names (a screen opened for one TV); nothing by default. */
    protected void connectByIntent() {
    }

    /**
     * Null when nothing is selected; in static mode it is the static device's mac.
     */
    public String getConnectedMac() {
        ParcelDeviceData device = getSelectedDevice();
        return device != null ? device.mac : null;
    }

    /** Holds the retries of scheduleReconnect: a screen that leaves the link alone stops them. */
    public class LinkHelper {
        /**
         * Zeroing the count stops any run that still fires, and removeCallbacks drops the pending
         * one; the null check covers onDestroy having cleared the handler.
         */
        public void stop() {
            retryCount = 0;
            if (handler != null) {
                handler.removeCallbacks(reconnectTask);
            }
        }

        /**
         * Does exactly what stop does; there is no separate resume.
         */
        public void suspend() {
            stop();
        }
    }

    /**
     * One per activity; as an inner class it works on this activity's retryCount and handler.
     */
    private final LinkHelper linkHelper = new LinkHelper();

    public LinkHelper getLinkHelper() {
        return linkHelper;
    }
}
