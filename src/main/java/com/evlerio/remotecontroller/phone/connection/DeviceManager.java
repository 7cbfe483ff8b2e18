/*
 * Keeps the phone-side list of discovered TV devices and links it to a remote client service and,
 * when the listener reports ready, to a BinderManager that tracks bound devices. bindService or
 * bindServiceByAction binds through the ServiceConnection. On connect the service stub is stored,
 * onOpened is announced and DeviceCallback is registered, so pushed events flow back into
 * addDevice, removeDevice, notifyDeviceAdded and notifyDeviceRemoved. The devices list is shared
 * between threads and guarded by synchronizing on itself; listener notifications are posted to the
 * Handler of the constructing thread. disconnect undoes the binding and releases the
 * BinderManager.
 */
package com.evlerio.remotecontroller.phone.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.evlerio.airkan.common.AirkanException;
import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.remotecontroller.phone.binder.BinderManager;
import com.evlerio.remotecontroller.phone.callback.IRCClientService;
import com.evlerio.remotecontroller.phone.util.DeviceHelper;

import java.util.ArrayList;
import java.util.List;

public class DeviceManager {
    private IRCClientService service = null;
    /**
     * Created on the constructing thread, so that thread needs a Looper; listener notifications
     * and the post-connect setup are posted here.
     */
    private Handler handler = new Handler();
    /**
     * True from onServiceConnected until onServiceDisconnected or disconnect; while it is true,
     * bindService and bindServiceByAction skip binding.
     */
    private boolean bound = false;
    /**
     * Holds the result of the last context.bindService call. disconnect calls unbindService only
     * when it is true, because unbinding a connection that was never bound throws
     * IllegalArgumentException.
     */
    private boolean bindRequested = false;
    private Context context = null;
    /**
     * Handed to the remote service by registerCallback; it posts incoming events back into
     * addDevice, removeDevice, notifyDeviceAdded and notifyDeviceRemoved.
     */
    private DeviceCallback callback = new DeviceCallback();
    /**
     * Discovered devices, shared by binder, handler and caller threads and guarded by
     * synchronizing on the list itself; mac lookups are case-insensitive. Every add stores a copy
     * made with the copy constructor, so changes to objects passed to the listener do not reach
     * the stored entries, apart from the entries that addBinder, addBinderByMac and registerBinder
     * flag in place.
     */
    private List<ParcelDeviceData> devices = new ArrayList<>();
    private DeviceListener listener = null;
    /**
     * Set by setConnectDeviceById or setConnectDeviceByAddress to the matching list entry, or to
     * null when nothing matches.
     */
    private ParcelDeviceData connectedDevice;
    private CloseListener closeListener = null;
    private BinderManager binderManager = null;
    /**
     * Fixed at construction from listener.isReady(). binderManager is non-null exactly when this
     * is true, which is why several methods call binderManager after checking only this flag.
     */
    private boolean binderSupported = false;
    private boolean started = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // service and bound are set at once on the callback thread. notifyOpened and
        // registerCallback then run together in one posted task, and because notifyOpened posts
        // again, listener.onOpened runs only after the callback has been registered.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IRCClientService.Stub.asInterface(binder);
            bound = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyOpened();
                    registerCallback();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    unregisterCallback();
                }
            });
            // Cleared so that queryDevices throws AirkanException, and registerCallback only logs,
            // until the service connects again.
            service = null;
            bound = false;
        }
    };

    public DeviceManager(Context context) {
        initialize();
        this.context = context;
    }

    /**
     * listener must be non-null, since isReady is called on it. When it reports ready, a
     * BinderManager is created with a BinderEventHandler, so binder events reach this manager's
     * list and listener.
     */
    public DeviceManager(Context context, DeviceListener listener) {
        this(context);
        this.listener = listener;
        binderSupported = listener.isReady();
        if (binderSupported) {
            binderManager = new BinderManager(context, new BinderEventHandler());
        }
    }

    /**
     * When compact is false, ssid and bssid must both be non-empty or the key is dropped with a
     * log; compact keys skip that check. Does nothing without binder support.
     */
    public void setBinderKey(boolean compact, String key, String ssid, String bssid) {
        Logger.debug("ADM", "enter setBinderKey, supportBinder:true");
        if (binderSupported) {
            if (!compact && (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(bssid))) {
                Logger.info("ADM", "invalide parameters for MiID");
            } else {
                binderManager.setBinderKey(compact, key, ssid, bssid);
            }
        }
    }

    public void removeBinder(String mac) {
        if (binderSupported && binderManager != null) {
            binderManager.removeBinder(mac);
        }
    }

    /**
     * Returns 1 if the mac is already a binder, -1 if it is not in the discovered list, -2 without
     * binder support, and 0 when added. The list entry itself gets online, state and binderFlag
     * set to 1 before BinderManager stores it, and onBinderChanged is posted to the handler
     * thread.
     */
    public int addBinder(String mac) {
        if (binderSupported && binderManager != null) {
            if (binderManager.hasBinderById(mac)) {
                Logger.info("ADM", "this mac is already a binder1: " + mac);
                return 1;
            }
            final ParcelDeviceData device = findDeviceByMac(mac);
            if (device == null) {
                Logger.error("ADM", "the add device is not in local list, failed!");
                return -1;
            }
            if (device != null) {
                device.online = 1;
                device.state = 1;
                device.binderFlag = 1;
                binderManager.addNew(device);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.error("ADM", "binder isOnline: " + device.online);
                        listener.onBinderChanged(device);
                    }
                });
            }

        } else {
            return -2;
        }
        return 0;
    }

    /**
     * Uses the same result codes as addBinder except -1. A mac missing from the list gets a new
     * ParcelDeviceData built from the given name and address, which BinderManager stores but the
     * discovered list does not.
     */
    public int addBinderByMac(String mac, String address, String deviceName) {
        if (binderSupported && binderManager != null) {
            if (binderManager.hasBinderById(mac)) {
                Logger.info("ADM", "this mac is already a binder2: " + mac);
                return 1;
            }
            ParcelDeviceData device = findDeviceByMac(mac);
            if (device == null) {
                Logger.warn("ADM", "the add device is not in local list, try to add it!");
                device = new ParcelDeviceData(deviceName, "_rc._tcp.local.", address, "", 602, mac, "-1", 0);
            }
            if (device != null) {
                device.online = 1;
                device.state = 1;
                device.binderFlag = 1;
                binderManager.addNew(device);
                final ParcelDeviceData target = device;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.error("ADM", "binder isOnline: " + target.online);
                        listener.onBinderChanged(target);
                    }
                });
            }
        } else {
            return -2;
        }
        return 0;
    }

    /**
     * Returns -2 when binders are unsupported or device is null. A device not in the list is first
     * copied into it. If the mac is already a binder, BinderManager is updated with the caller's
     * object, onBinderChanged is called directly on the calling thread, and the result is 1.
     * Otherwise the list entry is flagged, takes the caller's local value, is added, reported
     * through a posted onBinderChanged, and the result is 0.
     */
    public int registerBinder(ParcelDeviceData device) {
        if (binderSupported && binderManager != null && device != null) {
            ParcelDeviceData realDevice = findDeviceByMac(device.mac);
            if (realDevice == null) {
                Logger.warn("ADM", "the add device is not in local list, try to add it!");
                realDevice = new ParcelDeviceData(device);
                devices.add(realDevice);
            }
            if (binderManager.hasBinderById(device.mac)) {
                Logger.info("ADM", "this mac is already a binder, update it: " + device.mac);
                binderManager.updateBinder(device);
                listener.onBinderChanged(device);
                return 1;
            }
            if (realDevice != null) {
                realDevice.online = 1;
                realDevice.state = 1;
                realDevice.binderFlag = 1;
                realDevice.local = device.local; // the caller's (a TV that answered at a typed address is local)
                binderManager.addNew(realDevice);
                final ParcelDeviceData target = realDevice;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.error("ADM", "binder isOnline: " + target.online);
                        listener.onBinderChanged(target);
                    }
                });
            }
        } else {
            return -2;
        }
        return 0;
    }

    public void setBinderInfo(String key, String alias) {
        if (binderSupported && binderManager != null) {
            binderManager.updateAlias(key, alias);
        }
    }

    /**
     * Called from both constructors. DeviceNames.init puts its brand again under the same key,
     * replacing the earlier entry.
     */
    private void initialize() {
        bound = false;
        bindRequested = false;
        Logger.warn("ADM", "Remote Controller version: 2013-2-22");
        DeviceNames.init();
    }

    void setCloseListener(CloseListener l) {
        closeListener = l;
    }

    /**
     * Matches the string against each entry's name field, ignoring case; no match sets
     * connectedDevice to null.
     */
    void setConnectDeviceById(String device) {
        Logger.debug("ADM", "setConnectDevice : " + device);
        connectedDevice = findDeviceByName(device);
    }

    /**
     * Matches against each entry's address field through findDeviceByModel.
     */
    void setConnectDeviceByAddress(String address) {
        Logger.debug("ADM", "setConnectDevice : " + address);
        connectedDevice = findDeviceByModel(address);
    }

    /**
     * Both getters read connectedDevice, this one its deviceType and getConnectedDeviceAddress its
     * name field; both return null when it is unset.
     */
    public String getConnectedDeviceName() {
        return connectedDevice != null ? connectedDevice.deviceType : null;
    }

    String getConnectedDeviceAddress() {
        return connectedDevice != null ? connectedDevice.name : null;
    }

    String getLocalDeviceName() {
        return DeviceNames.getDeviceName();
    }

    /**
     * Attaches this manager to the callback before binding, so events that arrive right after
     * connect have a target. While already bound, no new bind is made and the last bindRequested
     * value is returned. The intent is passed through DeviceHelper.resolveServiceIntent before
     * binding.
     */
    public boolean bindService() {
        // binder callback
        callback.setDeviceManager(this);
        if (!bound) {
            bindRequested = context.bindService(DeviceHelper.resolveServiceIntent(context,
                    new Intent("com.evlerio.remotecontroller.phone.aidl.IRCClientService.tvassistant")), serviceConnection,
                    Context.BIND_AUTO_CREATE);
            if (bindRequested) {
                Logger.debug("ADM", "bind IRCClientService.");
            } else {
                Logger.error("ADM", "bind IRCClientService failed.");
            }
        }
        return bindRequested;
    }

    /**
     * Same flow as bindService with a caller-supplied action. A null or empty action returns false
     * without touching the callback or the binding state.
     */
    public boolean bindServiceByAction(String action) {
        if (action == null || action.isEmpty()) {
            return false;
        }
        // binder callback
        callback.setDeviceManager(this);
        if (!bound) {
            Intent intent = new Intent(action);
            bindRequested = context.bindService(DeviceHelper.resolveServiceIntent(context, intent),
                    serviceConnection, Context.BIND_AUTO_CREATE);
            if (bindRequested) {
                Logger.debug("ADM", "bind IRCClientService.");
            } else {
                Logger.error("ADM", "bind IRCClientService failed.");
            }
        }
        return bindRequested;
    }

    /**
     * Order matters. closeListener is told first, then the service is released while service is
     * still set, then state is cleared and unbindService is called only if a bind was requested.
     * BinderManager.release runs last. Afterwards bound and bindRequested are both false, so a
     * later bindService binds again.
     */
    public void disconnect() {
        if (closeListener != null) {
            closeListener.onClosed();
        }
        if (bound) {
            unregisterCallback();
            bound = false;
            service = null;
        } else {
            Logger.warn("ADM", "IRCClientService not bound.");
        }
        if (bindRequested) {
            context.unbindService(serviceConnection);
            bindRequested = false;
        }
        // need to unregister wifi receiver
        if (binderSupported && binderManager != null) {
            binderManager.release();
        }
    }

    /**
     * Throws AirkanException when no service is bound. The remote service fills the caller's list.
     * When a BinderManager exists, each entry gets its ssid, bssid and keyset, which changes the
     * caller's objects. A copy is added only for macs not yet listed, so existing entries are not
     * refreshed. Any failure is rethrown as AirkanException carrying the cause's text.
     */
    public void queryDevices(List<ParcelDeviceData> availableDevices) throws AirkanException {
        Logger.debug("ADM", "to query services");
        if (service == null) {
            Logger.error("ADM", "Service not bounded.");
            throw new AirkanException("service not bounded");
        }
        try {
            service.getDeviceList(availableDevices);
            Logger.info("ADM", "total devices:" + availableDevices.size());
            // findDeviceByMac locks the same list again; Java monitors are reentrant, so this
            // nested lock does not block.
            synchronized (devices) {
                for (ParcelDeviceData device : availableDevices) {
                    if (binderManager != null) {
                        device.ssid = binderManager.getSsid();
                        device.bssid = binderManager.getBssid();
                        device.keyset = binderManager.getKeyset();
                    }
                    if (findDeviceByMac(device.mac) == null) {
                        ParcelDeviceData d = new ParcelDeviceData(device);
                        devices.add(d);
                    }
                }
            }
        } catch (RemoteException e) {
            Logger.error("ADM", "queryDevices error:" + e.toString());
            throw new AirkanException("queryDevices error:" + e.toString());
        } catch (Exception e) {
            Logger.error("ADM", "queryDevices error:" + e.toString());
            throw new AirkanException("queryDevices error:" + e.toString());
        } finally {
            // Runs whether or not the query failed, so each query registers the callback with the
            // service again.
            registerCallback();
        }
    }

    /**
     * With needCheck set, asks BinderManager to recheck its binders when one exists.
     */
    public void refreshBinders(boolean needCheck) {
        if (needCheck) {
            if (binderManager != null) {
                binderManager.checkBinders();
            }
        } else if (service != null) {

        }
    }

    /**
     * Leaves the list untouched without binder support. Otherwise BinderManager fills it, and each
     * entry with state 1 gets online set from whether its mac is in the discovered list. For
     * example, a state-1 binder whose mac was not discovered comes back with online 0. Entries
     * with other states keep the online value BinderManager gave.
     */
    public void queryBinders(List<ParcelDeviceData> availableDevices) {
        Logger.debug("ADM", "enter queryBinders");
        if (!binderSupported) {
            Logger.warn("ADM", "binder is not supported, queryBinders return");
            return;
        }
        binderManager.getBinders(availableDevices);
        int cnt = availableDevices.size();
        if (cnt > 0) {
            synchronized (devices) {
                for (int i = 0; i < cnt; i++) {
                    if (availableDevices.get(i).state == 1) {
                        if (findDeviceByMac(availableDevices.get(i).mac) != null) {
                            availableDevices.get(i).online = 1;
                        } else {
                            availableDevices.get(i).online = 0;
                        }
                    }
                }
            }
        }
    }

    /** Whether the device with this id is one of the bound TVs. */
    public boolean isKnownDevice(String deviceId) {
        // deviceId must be non-null, since equals is called on it; without binder support the list
        // stays empty and the result is false.
        List<ParcelDeviceData> binders = new ArrayList<ParcelDeviceData>();
        queryBinders(binders);
        for (ParcelDeviceData binder : binders) {
            if (deviceId.equals(binder.deviceId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the private (mode 0) preferences file under the key from toPreferenceKey and returns
     * null when nothing was saved; mac must be non-null.
     */
    public String loadBinderName(String mac) {
        SharedPreferences settings = context.getSharedPreferences("DeviceManager", 0);
        return settings.getString(toPreferenceKey(mac), null);
    }

    /**
     * Skips a null or empty mac or name, and names equal to either of the two listed MAC-form
     * strings. commit writes synchronously, so the caller waits until the file is written.
     */
    public void saveBinderName(String mac, String name) {
        if (mac == null || mac.isEmpty()) {
            return;
        }
        if (name == null || name.isEmpty() || name.equals("02:00:00:00:00:00")
                || name.equals("00:00:00:00:00:00")) {
            return;
        }
        SharedPreferences settings = context.getSharedPreferences("DeviceManager", 0);
        String key = toPreferenceKey(mac);
        settings.edit().putString(key, name).commit();
    }

    /**
     * Lower-cases the mac, drops colons and prefixes bm, so "AA:BB:CC:DD:EE:FF" becomes
     * "bmaabbccddeeff"; saves and loads therefore match regardless of letter case or colons.
     */
    private String toPreferenceKey(String mac) {
        return "bm" + mac.toLowerCase().replace(":", "");
    }

    /**
     * Returns true directly only when versionCode is below 600 and the SDK is 18 or higher.
     * Otherwise an SDK below 21 gives false, and on 21 and up the version string must be at least
     * 1.3.6. For example, versionCode 700 on SDK 23 with "1.4.0" compares 1 = 1, then 4 > 3, so
     * true; versionCode 500 on SDK 17 gives false.
     */
    public boolean isBinderSupported(int versionCode, String version) {
        if (versionCode >= 600 || Build.VERSION.SDK_INT < 18) {
            if (Build.VERSION.SDK_INT < 21) {
                return false;
            }
            return checkVersion(version, new Integer[]{1, 3, 6});
        }
        return true;
    }

    /**
     * Applies the same 1.3.6 minimum without the build checks.
     */
    public boolean isVersionSupported(String version) {
        return checkVersion(version, new Integer[]{1, 3, 6});
    }

    /**
     * Compares the dot-separated numbers against expect one position at a time, and the first
     * position that differs decides. If every position up to the shorter length is equal, the
     * result is true. "1.3.5" stops at 5 < 6 and gives false; "1.10" stops at 10 > 3 and gives
     * true; "1.3" matches both positions and gives true. A null or non-numeric string throws
     * inside the try and also yields true.
     */
    protected boolean checkVersion(String current, Integer[] expect) {
        try {
            // main.minor.revision: 2.0.0
            String[] vers = current.split("\\.");
            for (int i = 0; i < vers.length && i < expect.length; i++) {
                int v = Integer.parseInt(vers[i]);
                if (v > expect[i]) {
                    return true;
                } else if (v < expect[i]) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Null until the service connects, and again after it disconnects.
     */
    IRCClientService getService() {
        return service;
    }

    /**
     * Failures are only logged. Runs after each connect and at the end of every queryDevices.
     */
    private void registerCallback() {
        try {
            if (service != null) {
                service.registerCallback(callback);
            } else {
                Logger.error("ADM", "Service not bounded.");
            }
        } catch (Exception e) {
            Logger.error("ADM", "register callback error. " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Tells the service to release; failures are only logged.
     */
    private void unregisterCallback() {
        try {
            if (service != null) {
                service.release();
            } else {
                Logger.error("ADM", "Service not bounded.");
            }
        } catch (Exception e) {
            Logger.error("ADM", "Remove callback error. " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Stores a copy, replacing any entry with the same mac, so this path keeps one entry per mac.
     * The listener gets the original object, whose state and online are set to 1 only inside the
     * posted task, so the stored copy keeps the incoming values. With binder support the object
     * also gets network info. If BinderManager already knows it, the binder is updated (skipped
     * when fromBinder, since the data came from BinderManager), and onBinderChanged fires before
     * onDeviceAddedToList.
     */
    void addDevice(final ParcelDeviceData device, final boolean fromBinder) {
        Logger.info("ADM", "add device, mac: " + device.mac);
        final ParcelDeviceData temp = new ParcelDeviceData(device);
        ParcelDeviceData oldDev = findDeviceByMac(device.mac);
        if (oldDev == null) {
            synchronized (devices) {
                devices.add(temp);
            }
        } else {
            synchronized (devices) {
                devices.remove(oldDev);
                devices.add(temp);
            }
        }
        if (this.listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    device.state = 1;
                    device.online = 1;
                    if (binderSupported) {
                        device.ssid = binderManager.getSsid();
                        device.bssid = binderManager.getBssid();
                        device.keyset = binderManager.getKeyset();
                        if (binderManager.hasBinder(device)) {
                            Logger.info("ADM", "add device2");
                            if (!fromBinder) {
                                binderManager.updateBinder(device);
                            }
                            listener.onBinderChanged(device);
                        }
                        listener.onDeviceAddedToList(device);
                    } else {
                        listener.onDeviceAddedToList(device);
                    }
                }
            });
        }
    }

    /**
     * Drops the entry with the same mac, if there is one. It then posts the caller's object with
     * state and online set to 0; a known binder gets onBinderChanged before
     * onDeviceRemovedFromList. The listener is told even when nothing was in the list.
     */
    void removeDevice(final ParcelDeviceData device) {
        Logger.info("ADM", "remove device");
        ParcelDeviceData realDevice = findDeviceByMac(device.mac);
        if (realDevice != null) {
            synchronized (devices) {
                devices.remove(realDevice);
            }
        }
        if (this.listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    device.state = 0;
                    device.online = 0;
                    if (binderSupported) {
                        if (binderManager.hasBinder(device)) {
                            Logger.info("ADM", "remove device for binder");
                            listener.onBinderChanged(device);
                        }
                        listener.onDeviceRemovedFromList(device);
                    } else {
                        listener.onDeviceRemovedFromList(device);
                    }
                }
            });
        }
    }

    /**
     * Appends a copy without checking for an existing mac, then posts onWolDeviceAdded with the
     * original object.
     */
    void notifyDeviceAdded(final ParcelDeviceData device) {
        Logger.info("ADM", "add device");
        final ParcelDeviceData temp = new ParcelDeviceData(device);
        synchronized (devices) {
            devices.add(temp);
        }
        if (this.listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onWolDeviceAdded(device);
                }
            });
        }
    }

    /**
     * Looks the entry up by its name field, removes it if found, and posts onWolDeviceRemoved
     * either way.
     */
    void notifyDeviceRemoved(final ParcelDeviceData device) {
        Logger.info("ADM", "remove device");
        ParcelDeviceData realDevice = findDeviceByName(device.name);
        if (realDevice != null) {
            synchronized (devices) {
                devices.remove(realDevice);
            }
        }
        if (this.listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onWolDeviceRemoved(device);
                }
            });
        }
    }

    /**
     * Returns the first entry whose name matches, ignoring case. Entries with a null name throw
     * inside the try and are skipped. A null argument matches nothing, because equalsIgnoreCase
     * returns false for null.
     */
    ParcelDeviceData findDeviceByName(String deviceName) {
        Logger.debug("ADM", "findDevice " + deviceName);
        synchronized (devices) {
            for (ParcelDeviceData d : devices) {
                try {
                    if (d.name.equalsIgnoreCase(deviceName)) {
                        return d;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Logger.debug("ADM", "findDevice return null");
        return null;
    }

    /**
     * Same scan as findDeviceByName, but on the address field.
     */
    ParcelDeviceData findDeviceByModel(String deviceName) {
        Logger.debug("ADM", "findDevice " + deviceName);
        synchronized (devices) {
            for (ParcelDeviceData d : devices) {
                try {
                    if (d.address.equalsIgnoreCase(deviceName)) {
                        return d;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Logger.debug("ADM", "findDevice return null");
        return null;
    }

    /**
     * Entries without a mac are logged and skipped. The first case-insensitive match wins, and
     * null comes back when nothing matches.
     */
    ParcelDeviceData findDeviceByMac(String mac) {
        synchronized (devices) {
            for (ParcelDeviceData d : devices) {
                try {
                    if (d.mac == null) {
                        Logger.error("ADM", "find by mac, mac is null: " + d.url);
                    } else if (d.mac.equalsIgnoreCase(mac)) {
                        return d;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Logger.debug("ADM", "findDeviceByMac return null: " + mac + " device list size: " + devices.size());
        }
        return null;
    }

    /**
     * Looks up by name field and returns that entry's deviceType, or null when nothing matches.
     */
    String getDeviceDisplayName(String deviceName) {
        ParcelDeviceData device = findDeviceByName(deviceName);
        if (device != null) {
            return device.deviceType;
        }
        return null;
    }

    /**
     * Posts onOpened, so when this is called from the connect task it runs after registerCallback.
     */
    private void notifyOpened() {
        Logger.info("ADM", "onOpened");
        if (this.listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onOpened();
                }
            });
        }
    }

    /**
     * Receives events from BinderManager. It exists only with binder support, which also means
     * listener is set. Most methods call the listener directly on whatever thread BinderManager
     * uses; only onBinderOffline posts to the handler.
     */
    public class BinderEventHandler {
        /**
         * Marks the binder online only when its mac is in the discovered list; otherwise it is
         * reported with the values BinderManager supplied.
         */
        public void onBinderOnline(final ParcelDeviceData device) {
            if (findDeviceByMac(device.mac) != null) {
                device.online = 1;
                device.state = 1;
            }
            listener.onBinderChanged(device);
        }

        public void onBinderMessage(final String mac, final String msg, final int status) {
            listener.onMessageReceived(mac, msg, status);
        }

        public void onBinderStatus(final int status) {
            listener.onStatusChanged2(status);
        }

        /**
         * fromBinder true stops addDevice from writing the device back into BinderManager.
         */
        public void addDeviceFromBinder(final ParcelDeviceData device) {
            DeviceManager.this.addDevice(device, true);
        }

        /**
         * Works like removeDevice, but the device's state and online fields are left as received;
         * since this handler exists only with binder support, the binderSupported branch is the
         * one taken.
         */
        public void onBinderOffline(final ParcelDeviceData device) {
            ParcelDeviceData realDevice = findDeviceByMac(device.mac);
            if (realDevice != null) {
                synchronized (devices) {
                    devices.remove(realDevice);
                }
            }
            if (DeviceManager.this.listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (binderSupported) {
                            Logger.info("ADM", "offline binder");
                            listener.onBinderChanged(device);
                            listener.onDeviceRemovedFromList(device);
                        } else {
                            listener.onDeviceRemovedFromList(device);
                        }
                    }
                });
            }
        }

        /**
         * Forwarded as onDeviceUpdated, while onBinderDeviceUpdated below is forwarded as
         * onDeviceOffline.
         */
        public void onWolDeviceChanged(final ParcelDeviceData device) {
            listener.onDeviceUpdated(device);
        }

        public void onBinderDeviceUpdated(final ParcelDeviceData device) {
            listener.onDeviceOffline(device);
        }
    }

    /**
     * Callbacks posted through the handler run on the thread that built the manager. isReady is
     * read once, in the constructor, to decide binder support.
     */
    public interface DeviceListener {
        void onDeviceAddedToList(ParcelDeviceData device);

        void onWolDeviceAdded(ParcelDeviceData device);

        void onDeviceRemovedFromList(ParcelDeviceData device);

        void onWolDeviceRemoved(ParcelDeviceData device);

        void onDeviceOffline(ParcelDeviceData device);

        void onMessageReceived(String name, String message, int deviceCode);

        void onStatusChanged2(int deviceCode);

        void onOpened();

        void onDeviceUpdated(ParcelDeviceData device);

        void onBinderChanged(ParcelDeviceData binder);

        boolean isReady();
    }

    /**
     * Called first in disconnect, before the service is released.
     */
    interface CloseListener {
        void onClosed();
    }
}
