/*
 * Receives device events from the remote service over the binder and hands them to a
 * DeviceManager. Each event method runs on a binder thread and checks that a manager has been
 * attached through setDeviceManager. If one has, it posts the work to a Handler tied to the thread
 * that created this object, so the manager's list updates and listener calls start there. Events
 * that arrive before a manager is attached are logged and dropped. onTransact wraps the generated
 * dispatch so that a RemoteException becomes a false return instead of propagating.
 */
package com.evlerio.remotecontroller.phone.connection;

import android.os.Handler;
import android.os.Parcel;
import android.os.RemoteException;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.remotecontroller.phone.callback.DeviceServiceCallback;

public class DeviceCallback extends DeviceServiceCallback.Stub {
    private DeviceManager deviceManager = null;
    /**
     * new Handler() binds to the Looper of the thread that constructs this object (a DeviceManager
     * field initializer), and throws if that thread has none.
     */
    private Handler handler = new Handler();

    /**
     * Must be called before events arrive; DeviceManager does this in bindService and
     * bindServiceByAction.
     */
    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    /**
     * Only logs each entry's name; the manager's list is not changed here.
     */
    @Override
    public void notifyDevices(ParcelDeviceData[] services) throws RemoteException {
        Logger.debug("DSC", "services: ");
        for (int i = 0; i < services.length; ++i) {
            Logger.info("DSC", "serviceInform [" + i + "] " + services[i].name);
        }
    }

    @Override
    public void notifyDevice(final ParcelDeviceData serviceInform) throws RemoteException {
        Logger.debug("DSC", "onDeviceAdded, mac: " + serviceInform.mac);
        // Checked on the binder thread when the event arrives; an event with no manager attached
        // is dropped.
        if (deviceManager == null) {
            Logger.warn("DSC", "device handler is not available");
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("DSC", "to call addDevice");
                    // The flag is set on the received object before addDevice copies it, so both
                    // the stored copy and the listener's object carry it.
                    if (serviceInform.platformId == 207 || serviceInform.platformId == 604) {
                        serviceInform.special = 1;
                    }
                    // fromBinder false lets addDevice push the update into BinderManager when the
                    // device is already a known binder.
                    deviceManager.addDevice(serviceInform, false);
                }
            });
        }
    }

    /**
     * Routes to removeDevice, which drops the list entry with the same mac.
     */
    @Override
    public void onDeviceChanged(final ParcelDeviceData serviceInform) throws RemoteException {
        Logger.debug("DSC", "onDeviceRemoved");
        if (deviceManager == null) {
            Logger.warn("DSC", "device handler is not available");
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("DSC", "to call removeDevice");
                    deviceManager.removeDevice(serviceInform);
                }
            });
        }
    }

    /**
     * Routes to notifyDeviceAdded, which ends in the listener's onWolDeviceAdded.
     */
    @Override
    public void onDeviceRemoved(final ParcelDeviceData device) throws RemoteException {
        Logger.debug("DSC", "onWOLDeviceAdded");
        if (deviceManager == null) {
            Logger.warn("DSC", "device handler is not available");
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("DSC", "to call removeDevice");
                    deviceManager.notifyDeviceAdded(device);
                }
            });
        }
    }

    /**
     * Routes to notifyDeviceRemoved, which matches by the name field and ends in
     * onWolDeviceRemoved.
     */
    @Override
    public void onDeviceStateChanged(final ParcelDeviceData device) throws RemoteException {
        Logger.debug("DSC", "onDeviceRemoved");
        if (deviceManager == null) {
            Logger.warn("DSC", "device handler is not available");
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("DSC", "to call removeDevice");
                    deviceManager.notifyDeviceRemoved(device);
                }
            });
        }
    }

    /**
     * A RemoteException from the generated dispatch has its stack trace printed and is reported as
     * a false return (transaction not handled); a RuntimeException is logged and rethrown to the
     * binder layer.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        try {
            boolean onTransact;
            try {
                onTransact = super.onTransact(code, data, reply, flags);
            } catch (RemoteException e) {
                e.printStackTrace();
                onTransact = false;
            }
            return onTransact;
        } catch (RuntimeException e) {
            Logger.warn("DSC", "Unexpected remote exception" + e.toString());
            throw e;
        }
    }
}
