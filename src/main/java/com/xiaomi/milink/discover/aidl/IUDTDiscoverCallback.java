package com.xiaomi.milink.discover.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;

/** Callback of the Milink discover service: a device appeared or went away. */
public interface IUDTDiscoverCallback extends IInterface {
    void onDeviceInform(ParcelDeviceData device) throws RemoteException;

    void onDeviceRemove(ParcelDeviceData device) throws RemoteException;

    abstract class Stub extends Binder implements IUDTDiscoverCallback {
        private static final String DESCRIPTOR = "com.xiaomi.milink.discover.aidl.IUDTDiscoverCallback";
        static final int TRANSACTION_onDeviceInform = 1;
        static final int TRANSACTION_onDeviceRemove = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IUDTDiscoverCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof IUDTDiscoverCallback) ? (IUDTDiscoverCallback) iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onDeviceInform:
                    data.enforceInterface(DESCRIPTOR);
                    this.onDeviceInform(data.readInt() != 0 ? ParcelDeviceData.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDeviceRemove:
                    data.enforceInterface(DESCRIPTOR);
                    this.onDeviceRemove(data.readInt() != 0 ? ParcelDeviceData.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IUDTDiscoverCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onDeviceInform(ParcelDeviceData device) throws RemoteException {
                call(TRANSACTION_onDeviceInform, device);
            }

            @Override
            public void onDeviceRemove(ParcelDeviceData device) throws RemoteException {
                call(TRANSACTION_onDeviceRemove, device);
            }

            private void call(int code, ParcelDeviceData device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (device != null) {
                        data.writeInt(1);
                        device.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
