package com.evlerio.airkan.phone.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;

/** Callback of the Airkan client service: a device was connected. */
public interface DeviceServiceCallback extends IInterface {
    void onDeviceData(ParcelDeviceData data) throws RemoteException;

    abstract class Stub extends Binder implements DeviceServiceCallback {
        private static final String DESCRIPTOR = "com.evlerio.airkan.phone.callback.DeviceServiceCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static DeviceServiceCallback asInterface(IBinder obj) {
            IInterface iin = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof DeviceServiceCallback ? (DeviceServiceCallback) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
