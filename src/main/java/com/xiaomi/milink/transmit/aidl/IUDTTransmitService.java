package com.xiaomi.milink.transmit.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder interface of the TV's Milink daemon service; it has no methods. */
public interface IUDTTransmitService extends IInterface {

    abstract class Stub extends Binder implements IUDTTransmitService {
        private static final String DESCRIPTOR = "com.xiaomi.milink.transmit.aidl.IUDTTransmitService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IUDTTransmitService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof IUDTTransmitService) ? (IUDTTransmitService) iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IUDTTransmitService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
