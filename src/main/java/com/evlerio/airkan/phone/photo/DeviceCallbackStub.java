/*
 * Receives device reports from the remote client service over Binder and passes each one to
 * DeviceManager.addDevice on this object's handler thread. setDeviceManager must run first;
 * DeviceManager.open does this before binding. Until then, reports are dropped with a warning.
 */
package com.evlerio.airkan.phone.photo;

import android.os.Handler;
import android.os.Parcel;
import android.os.RemoteException;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.airkan.phone.callback.DeviceServiceCallback;

public class DeviceCallbackStub extends DeviceServiceCallback.Stub {
    private Handler handler = new Handler();
    private DeviceManager deviceManager = null;

    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        try {
            // A RemoteException from dispatch becomes a false return. Runtime exceptions are
            // logged and rethrown so Binder can handle them.
            return super.onTransact(code, data, reply, flags);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        } catch (RuntimeException e) {
            Logger.warn("DSC", "Unexpected remote exception" + e.toString());
            throw e;
        }
    }

    @Override
    public void onDeviceData(final ParcelDeviceData data) throws RemoteException {
        Logger.debug("DSC", "onDeviceConnected");
        if (deviceManager == null) {
            Logger.warn("DSC", "video manager not available");
            return;
        }
        // handle it on the handler thread
        handler.post(new Runnable() {

            @Override
            public void run() {
                Logger.debug("DSC", "to call addDevice");
                deviceManager.addDevice(data);
            }

        });
    }
}
