package com.evlerio.remotecontroller.phone.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;

/**
 * Binder callback interface (IDeviceServiceCallback) through which the remote
 * controller service reports the devices it finds. As RCClientService calls it:
 * notifyDevice = added, onDeviceChanged = removed, onDeviceRemoved = Wake-on-LAN
 * device added, onDeviceStateChanged = Wake-on-LAN device removed.
 */
public interface DeviceServiceCallback extends IInterface {

    void notifyDevices(ParcelDeviceData[] devices) throws RemoteException;

    void notifyDevice(ParcelDeviceData device) throws RemoteException;

    void onDeviceChanged(ParcelDeviceData device) throws RemoteException;

    void onDeviceRemoved(ParcelDeviceData device) throws RemoteException;

    void onDeviceStateChanged(ParcelDeviceData device) throws RemoteException;

    public abstract static class Stub extends Binder implements DeviceServiceCallback {
        private static final String DESCRIPTOR = "com.evlerio.remotecontroller.phone.aidl.IDeviceServiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static DeviceServiceCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local != null && local instanceof DeviceServiceCallback) {
                return (DeviceServiceCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    this.notifyDevices(data.createTypedArray(ParcelDeviceData.CREATOR));
                    reply.writeNoException();
                    return true;
                case 2:
                case 3:
                case 4:
                case 5: {
                    data.enforceInterface(DESCRIPTOR);
                    ParcelDeviceData device = data.readInt() != 0 ? ParcelDeviceData.CREATOR.createFromParcel(data) : null;
                    if (code == 2) {
                        this.notifyDevice(device);
                    } else if (code == 3) {
                        this.onDeviceChanged(device);
                    } else if (code == 4) {
                        this.onDeviceRemoved(device);
                    } else {
                        this.onDeviceStateChanged(device);
                    }
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements DeviceServiceCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void notifyDevices(ParcelDeviceData[] devices) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedArray(devices, 0);
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private void send(int code, ParcelDeviceData device) throws RemoteException {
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
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void notifyDevice(ParcelDeviceData device) throws RemoteException {
                send(2, device);
            }

            @Override
            public void onDeviceChanged(ParcelDeviceData device) throws RemoteException {
                send(3, device);
            }

            @Override
            public void onDeviceRemoved(ParcelDeviceData device) throws RemoteException {
                send(4, device);
            }

            @Override
            public void onDeviceStateChanged(ParcelDeviceData device) throws RemoteException {
                send(5, device);
            }
        }
    }
}
