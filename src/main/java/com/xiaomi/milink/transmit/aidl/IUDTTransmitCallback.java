package com.xiaomi.milink.transmit.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback of the Milink transmit service to an application: connections and transfers on its
 * UDT links. The three ints name the peer as the callers pass them (ip, port, application id).
 */
public interface IUDTTransmitCallback extends IInterface {
    void onConnectionCreated(int ip, int port, int appId, boolean ctrl) throws RemoteException;

    void onConnectionRemoved(int ip, int port, int appId, boolean ctrl) throws RemoteException;

    void onSendDone(int ip, int port, int appId) throws RemoteException;

    void onRecvDone(int ip, int port, int appId) throws RemoteException;

    void onRecvCtrlByTCP(int ip, int port, int appId, byte[] data, int dataLen) throws RemoteException;

    void onRecvDataByTCP(int ip, int port, int appId, byte[] data, int dataLen) throws RemoteException;

    void onRecvDataByUDP(int ip, int port, int appId, byte[] data, int dataLen) throws RemoteException;

    abstract class Stub extends Binder implements IUDTTransmitCallback {
        private static final String DESCRIPTOR = "com.xiaomi.milink.transmit.aidl.IUDTTransmitCallback";
        static final int TRANSACTION_onConnectionCreated = 1;
        static final int TRANSACTION_onConnectionRemoved = 2;
        static final int TRANSACTION_onSendDone = 3;
        static final int TRANSACTION_onRecvDone = 4;
        static final int TRANSACTION_onRecvCtrlByTCP = 5;
        static final int TRANSACTION_onRecvDataByTCP = 6;
        static final int TRANSACTION_onRecvDataByUDP = 7;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IUDTTransmitCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof IUDTTransmitCallback) ? (IUDTTransmitCallback) iin : new Proxy(obj);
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
            if (code < TRANSACTION_onConnectionCreated || code > TRANSACTION_onRecvDataByUDP) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            int ip = data.readInt();
            int port = data.readInt();
            int appId = data.readInt();
            switch (code) {
                case TRANSACTION_onConnectionCreated:
                    this.onConnectionCreated(ip, port, appId, data.readInt() != 0);
                    break;
                case TRANSACTION_onConnectionRemoved:
                    this.onConnectionRemoved(ip, port, appId, data.readInt() != 0);
                    break;
                case TRANSACTION_onSendDone:
                    this.onSendDone(ip, port, appId);
                    break;
                case TRANSACTION_onRecvDone:
                    this.onRecvDone(ip, port, appId);
                    break;
                case TRANSACTION_onRecvCtrlByTCP:
                    this.onRecvCtrlByTCP(ip, port, appId, data.createByteArray(), data.readInt());
                    break;
                case TRANSACTION_onRecvDataByTCP:
                    this.onRecvDataByTCP(ip, port, appId, data.createByteArray(), data.readInt());
                    break;
                default:
                    this.onRecvDataByUDP(ip, port, appId, data.createByteArray(), data.readInt());
                    break;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IUDTTransmitCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onConnectionCreated(int ip, int port, int appId, boolean ctrl) throws RemoteException {
                call(TRANSACTION_onConnectionCreated, ip, port, appId, null, ctrl ? 1 : 0);
            }

            @Override
            public void onConnectionRemoved(int ip, int port, int appId, boolean ctrl) throws RemoteException {
                call(TRANSACTION_onConnectionRemoved, ip, port, appId, null, ctrl ? 1 : 0);
            }

            @Override
            public void onSendDone(int ip, int port, int appId) throws RemoteException {
                call(TRANSACTION_onSendDone, ip, port, appId, null, 0);
            }

            @Override
            public void onRecvDone(int ip, int port, int appId) throws RemoteException {
                call(TRANSACTION_onRecvDone, ip, port, appId, null, 0);
            }

            @Override
            public void onRecvCtrlByTCP(int ip, int port, int appId, byte[] bytes, int dataLen) throws RemoteException {
                call(TRANSACTION_onRecvCtrlByTCP, ip, port, appId, bytes, dataLen);
            }

            @Override
            public void onRecvDataByTCP(int ip, int port, int appId, byte[] bytes, int dataLen) throws RemoteException {
                call(TRANSACTION_onRecvDataByTCP, ip, port, appId, bytes, dataLen);
            }

            @Override
            public void onRecvDataByUDP(int ip, int port, int appId, byte[] bytes, int dataLen) throws RemoteException {
                call(TRANSACTION_onRecvDataByUDP, ip, port, appId, bytes, dataLen);
            }

            /** Writes ip, port, appId, then the byte array and the last int where the method has them. */
            private void call(int code, int ip, int port, int appId, byte[] bytes, int last) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(ip);
                    data.writeInt(port);
                    data.writeInt(appId);
                    if (code >= TRANSACTION_onRecvCtrlByTCP) {
                        data.writeByteArray(bytes);
                    }
                    if (code != TRANSACTION_onSendDone && code != TRANSACTION_onRecvDone) {
                        data.writeInt(last);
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
