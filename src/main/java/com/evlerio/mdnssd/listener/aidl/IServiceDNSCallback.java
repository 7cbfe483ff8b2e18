/*
 * Defines the binder interface a listening service uses to report events back to another process:
 * added, removed, updated, resolved and lost notices each carry a ParcelService, and one method
 * passes an error message. An implementation extends the nested stub, and its binder can be handed
 * to the registration calls of IListenService. The receiving side obtains a proxy from
 * asInterface, and each proxy method parcels its argument, sends it under a fixed code, and waits
 * for the stub's reply. Each ParcelService travels behind an int flag so a null can cross the
 * process boundary, and the stub reads that flag before rebuilding the object.
 */
package com.evlerio.mdnssd.listener.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.evlerio.airkan.common.aidl.ParcelService;

public interface IServiceDNSCallback extends IInterface {
    void onServiceAdded(ParcelService parcelService) throws RemoteException;

    void onError(String msg) throws RemoteException;

    void onServiceRemoved(ParcelService parcelService) throws RemoteException;

    void onServiceUpdated(ParcelService parcelService) throws RemoteException;

    void onServiceResolved(ParcelService parcelService) throws RemoteException;

    void onServiceLost(ParcelService parcelService) throws RemoteException;

    abstract class ServiceDNSCallbackStub extends Binder implements IServiceDNSCallback {
        /**
         * Written as the token by every proxy call and verified by enforceInterface in the stub,
         * so both sides must share this exact string.
         */
        private static final String DESCRIPTOR = "com.evlerio.mdnssd.listener.aidl.IServiceDNSCallback";
        /**
         * The numbering does not follow declaration order; for example, onError is declared second
         * but uses code 4. Only the constant's value matters, as long as the stub and the proxy
         * agree on it.
         */
        static final int TRANSACTION_onServiceAdded = 1;
        static final int TRANSACTION_onServiceRemoved = 2;
        static final int TRANSACTION_onServiceUpdated = 3;
        static final int TRANSACTION_onError = 4;
        static final int TRANSACTION_onServiceResolved = 5;
        static final int TRANSACTION_onServiceLost = 6;

        public ServiceDNSCallbackStub() {
            // Makes this object findable by queryLocalInterface, so same-process callers receive
            // it directly from asInterface.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out. A same-process binder returns the implementation itself, and any
         * other binder gets wrapped in a proxy.
         */
        public static IServiceDNSCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof IServiceDNSCallback) ? (IServiceDNSCallback) iin : new ServiceDNSCallbackProxy(obj);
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
                case TRANSACTION_onServiceAdded:
                    data.enforceInterface(DESCRIPTOR);
                    // A nonzero flag hands the remaining bytes to ParcelService.CREATOR, so that
                    // creator must read exactly what writeToParcel wrote; a zero flag delivers
                    // null to the callback.
                    this.onServiceAdded(data.readInt() != 0 ? ParcelService.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onServiceRemoved:
                    data.enforceInterface(DESCRIPTOR);
                    this.onServiceRemoved(data.readInt() != 0 ? ParcelService.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onServiceUpdated:
                    data.enforceInterface(DESCRIPTOR);
                    this.onServiceUpdated(data.readInt() != 0 ? ParcelService.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    // The error message has no null flag; readString returns null when the proxy
                    // wrote a null string.
                    this.onError(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onServiceResolved:
                    data.enforceInterface(DESCRIPTOR);
                    this.onServiceResolved(data.readInt() != 0 ? ParcelService.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onServiceLost:
                    data.enforceInterface(DESCRIPTOR);
                    this.onServiceLost(data.readInt() != 0 ? ParcelService.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                default:
                    // Codes that are not handled above, including unknown ones, fall back to
                    // Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class ServiceDNSCallbackProxy implements IServiceDNSCallback {
            /**
             * Binder of the remote callback stub; all events are sent through it.
             */
            private IBinder remote;

            ServiceDNSCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onServiceAdded(ParcelService parcelService) throws RemoteException {
                // Pooled parcels are returned in finally, so they are recycled even if transact
                // throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ServiceDNSCallbackStub.DESCRIPTOR);
                    // Example: for a null service, the data holds the token followed by 0, and the
                    // stub passes null; for a non-null one, it holds the token, then 1, then the
                    // fields written by writeToParcel with flags 0.
                    if (parcelService != null) {
                        data.writeInt(1);
                        parcelService.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // Flag 0 blocks the sender until the receiving implementation returns;
                    // readException then rethrows any exception the receiver reported in the
                    // reply.
                    this.remote.transact(ServiceDNSCallbackStub.TRANSACTION_onServiceAdded, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onServiceRemoved(ParcelService parcelService) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ServiceDNSCallbackStub.DESCRIPTOR);
                    if (parcelService != null) {
                        data.writeInt(1);
                        parcelService.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // Uses the same null-flag layout as onServiceAdded, dispatched under the
                    // removed code.
                    this.remote.transact(ServiceDNSCallbackStub.TRANSACTION_onServiceRemoved, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void onServiceUpdated(ParcelService parcelService) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ServiceDNSCallbackStub.DESCRIPTOR);
                    if (parcelService != null) {
                        data.writeInt(1);
                        parcelService.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // Uses the same layout as the other event calls; only the code selects
                    // onServiceUpdated on the receiving side.
                    this.remote.transact(ServiceDNSCallbackStub.TRANSACTION_onServiceUpdated, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onError(String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ServiceDNSCallbackStub.DESCRIPTOR);
                    // The message is written directly after the token, with no presence flag.
                    data.writeString(msg);
                    this.remote.transact(ServiceDNSCallbackStub.TRANSACTION_onError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onServiceResolved(ParcelService parcelService) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ServiceDNSCallbackStub.DESCRIPTOR);
                    if (parcelService != null) {
                        data.writeInt(1);
                        parcelService.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // Same flag-then-object layout, sent under the resolved code.
                    this.remote.transact(ServiceDNSCallbackStub.TRANSACTION_onServiceResolved, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onServiceLost(ParcelService parcelService) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ServiceDNSCallbackStub.DESCRIPTOR);
                    if (parcelService != null) {
                        data.writeInt(1);
                        parcelService.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // Same flag-then-object layout, sent under the lost code; the sender blocks
                    // until the receiver replies.
                    this.remote.transact(ServiceDNSCallbackStub.TRANSACTION_onServiceLost, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
