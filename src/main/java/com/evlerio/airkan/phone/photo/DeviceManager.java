/*
 * Manages this side's links to two bound Android services: a client service for devices and
 * control, and an HTTP file service. open binds both. When the client service connects, a posted
 * step registers the DeviceCallbackStub, and the stub's device reports come back through
 * addDevice. The same step queues DeviceListener.onOpened. close fires the close callbacks,
 * disconnects and unbinds. clientService and connectedDevice are shared with
 * AuthenticationManager, which reads the service through getClientService only after onOpened.
 */
package com.evlerio.airkan.phone.photo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.airkan.http.remote.HttpService;
import com.evlerio.airkan.phone.callback.AirkanClientService;
import com.evlerio.remotecontroller.phone.util.DeviceHelper;

import java.util.ArrayList;
import java.util.List;

public class DeviceManager {

    /**
     * Written by setConnectDevice and by addDevice; whichever runs last wins.
     */
    private ParcelDeviceData connectedDevice;

    /**
     * Bind the Airkan client service.
     * 
     * @return True if binding started.
     */
    public boolean open() {
        // The stub is wired to this manager before binding, so reports that arrive after
        // registration always find it.
        callbackStub.setDeviceManager(this);
        // When already connected, no new bind is made and bindStarted keeps its earlier value,
        // which is then returned.
        if (!clientBound) {
            Intent intent = new Intent(
                    "evlerio.airkan.phone.aidl.IAirkanClientService.tvassistant");
            // bindStarted records whether bindService accepted the request. close relies on it to
            // decide on unbinding, whether or not the connection ever completed.
            bindStarted = this.context.bindService(
                    DeviceHelper.resolveServiceIntent(this.context, intent),
                    airkanConnection, Context.BIND_AUTO_CREATE);
            if (bindStarted) {
                Logger.debug("ADM", "bind IAirkanClientService.");
            } else {
                Logger.error("ADM", "bind IAirkanClientService failed.");
            }
        }
        // the HTTP file server that serves a local file played on the TV
        if (!httpBound) {
            Intent httpIntent = new Intent("evlerio.airkan.http.aidl.IHttpService.tvassistant");
            // The result of this bind is not kept; httpBound becomes true only in
            // httpConnection.onServiceConnected, and close unbinds only when it is true.
            this.context.bindService(DeviceHelper.resolveServiceIntent(this.context, httpIntent),
                    httpConnection, Context.BIND_AUTO_CREATE);
        }
        // Reflects only the client-service bind, not the HTTP one.
        return bindStarted;
    }

    /**
     * Close the DeviceManager.
     */
    public void close() {
        // Close callbacks run first, while the service and the connected device are still in
        // place.
        if (mainCloseCallback != null) {
            mainCloseCallback.onClosed();
        }
        if (secondaryCloseCallback != null) {
            secondaryCloseCallback.onClosed();
        }
        if (clientBound) {
            // removeCallback must run before clientService is cleared, because with a null service
            // it only logs and never calls disconnect.
            removeCallback();
            clientBound = false;
            clientService = null;
        } else {
            Logger.warn("ADM", "IAirkanVideoClientService not bound.");
        }
        if (bindStarted) {
            this.context.unbindService(airkanConnection);
            bindStarted = false;
        }
        if (httpBound) {
            this.context.unbindService(httpConnection);
            httpBound = false;
            httpService = null;
        }
    }

    AirkanClientService getClientService() {
        return clientService;
    }

    public interface DeviceListener {

        /**
         * Called when the DeviceManager has opened. Call AuthenticationManager
         * functions only after device opened.
         */
        void onOpened();

        /**
         * Called when a device is added.
         * 
         * @param device The device information.
         */
        void onDeviceAdded(ParcelDeviceData device);
    }

    interface CloseCallback {
        public void onClosed();
    }

    private DeviceListener listener = null;
    private AirkanClientService clientService = null;
    private Handler handler = new Handler();
    private boolean clientBound = false;
    private boolean bindStarted = false;
    private Context context = null;
    private DeviceCallbackStub callbackStub = new DeviceCallbackStub();
    private boolean deviceAdded = false;
    private List<ParcelDeviceData> devices = new ArrayList<ParcelDeviceData>();
    private ServiceConnection airkanConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The proxy and the bound flag are set at once on the callback thread; opening and
            // registration are posted.
            clientService = AirkanClientService.Stub
                    .asInterface(service);
            clientBound = true;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // onServiceOpened only posts onOpened, so the listener runs after
                    // registerCallback in this same runnable has finished. AuthenticationManager
                    // calls made from onOpened therefore find the stub registered.
                    onServiceOpened();
                    registerCallback();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeCallback();
                }
            });
            clientService = null;
            clientBound = false;
        }
    };
    private CloseCallback mainCloseCallback = null;
    private CloseCallback secondaryCloseCallback = null;
    private HttpService httpService = null;
    private boolean httpBound = false;
    private boolean ready = false;
    private ServiceConnection httpConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            httpService = HttpService.Stub
                    .asInterface(service);
            DeviceManager.this.httpBound = true;
            Logger.debug("ADM", "HttpService bounded");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            httpService = null;
            DeviceManager.this.httpBound = false;
        }
    };

    public DeviceManager(Context context) {
        resetFlags();
        this.context = context;
    }

    /**
     * Every instance starts unbound and not ready, so open always tries both binds the first time.
     */
    private void resetFlags() {
        clientBound = false;
        bindStarted = false;
        httpBound = false;
        ready = false;
        Logger.warn("ADM", "Airkan version: 2013-12-11");
    }

    /**
     * The listener is optional; without it, onOpened and onDeviceAdded are never delivered.
     */
    public DeviceManager(Context context, DeviceListener listener) {
        this(context);
        this.listener = listener;
    }

    /**
     * Set the main close callback.
     * 
     * @param callback the CloseCallback object to call on close.
     */
    void setCloseCallback(CloseCallback callback) {
        mainCloseCallback = callback;
    }

    /**
     * Set the secondary close callback.
     * 
     * @param callback the CloseCallback object to call on close.
     */
    void setSecondaryCloseCallback(CloseCallback callback) {
        secondaryCloseCallback = callback;
    }

    /**
     * @return the http remote service class binder.
     */
    HttpService getHttpService() {
        return httpService;
    }

    void setConnectDevice(ParcelDeviceData device) {
        Logger.debug("ADM", "setConnectDevice : " + device.address);
        connectedDevice = device;
    }

    /**
     * @return the device address of the connected device.
     */
    String getConnectedDeviceAddress() {
        // Returns null until setConnectDevice or addDevice has stored a device.
        if (connectedDevice != null) {
            return connectedDevice.address;
        } else {
            return null;
        }
    }

    String getManufacturer() {
        // For one manufacturer name, matched case-insensitively, a fixed localized label is
        // returned. Any other name is upper-cased, for example "abc" becomes "ABC".
        return android.os.Build.MANUFACTURER.equalsIgnoreCase("xiaomi") ? "小米手机"
                : android.os.Build.MANUFACTURER.toUpperCase();
    }

    private void registerCallback() {
        try {
            if (clientService != null) {
                // Registers the stub so the service can push device data back to onDeviceData.
                clientService.setConnectionCallback(callbackStub);
            } else {
                Logger.error("ADM", "Service not bounded.");
            }
        } catch (Exception e) {
            Logger.error("ADM", "register callback error. " + e.toString());
            e.printStackTrace();
        }
    }

    private void removeCallback() {
        try {
            if (clientService != null) {
                // The service-side disconnect is the whole of callback removal here.
                clientService.disconnect();
            } else {
                Logger.error("ADM", "Service not bounded.");
            }
        } catch (Exception e) {
            Logger.error("ADM", "Remove callback error. " + e.toString());
            e.printStackTrace();
        }
    }

    private void onServiceOpened() {
        Logger.info("ADM", "onOpened");
        // call listener asynchronously
        if (listener != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onOpened();
                }
            });
        }
    }

    void addDevice(ParcelDeviceData device) {
        if (device == null) {
            Logger.warn("ADM", "not valid device");
            return;
        }
        // A new ParcelDeviceData built from the report is appended and becomes the connected
        // device. There is no duplicate check, so a device reported twice is stored twice, and the
        // listener receives the original argument.
        ParcelDeviceData newDevice = new ParcelDeviceData(device);
        this.devices.add(newDevice);
        connectedDevice = newDevice;
        Logger.info("ADM", "add connected device : " + device.name
                + " type : " + device.deviceType);
        if (listener != null) {
            // call listener asynchronously
            handler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onDeviceAdded(device);
                    // Set only after the listener returns, and only when a listener exists.
                    deviceAdded = true;
                }
            });
        }
    }
}
