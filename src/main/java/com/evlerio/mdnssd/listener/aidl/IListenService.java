/*
 * Defines a binder interface through which one process drives a remote listening component: it can
 * register or unregister a callback for one or more type strings, start and stop listening, clear
 * callbacks, and fetch current or cached ParcelService lists. The nested stub is the receiving
 * side, and its onTransact unpacks each incoming parcel and calls the matching abstract method.
 * The private proxy, which asInterface returns for a binder in another process, packs the
 * arguments into a parcel and sends them under the same transaction code. Every call is
 * synchronous: the proxy waits for the reply and rethrows any exception recorded in it. Both list
 * getters hand back data by filling the list the caller passes in.
 */
package com.evlerio.mdnssd.listener.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.evlerio.airkan.common.aidl.ParcelService;

import java.util.ArrayList;
import java.util.List;

public interface IListenService extends IInterface {
    void registerCallback(String type, IServiceDNSCallback callback) throws RemoteException;
    void registerCallbacks(List<String> types, IServiceDNSCallback callback) throws RemoteException;
    void unregisterCallbacks(List<String> types, IServiceDNSCallback callback) throws RemoteException;
    void stopListening() throws RemoteException;
    void clearCallbacks() throws RemoteException;
    void getServices(List<ParcelService> list) throws RemoteException;
    void getCachedServices(List<ParcelService> list) throws RemoteException;
    void startListening() throws RemoteException;

    abstract class ListenServiceStub extends Binder implements IListenService {
        /**
         * Each proxy call writes this string as its interface token, and enforceInterface checks
         * it on arrival, so both ends must use the identical string. attachInterface also
         * registers the local object under this key.
         */
        private static final String DESCRIPTOR = "com.evlerio.mdnssd.listener.aidl.IListenService";
        /**
         * These numbers identify the method on the wire. The stub's switch and the proxy's
         * transact calls share these constants, so each value must be unique within this interface
         * and the same in every process that talks over it.
         */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_registerCallbacks = 2;
        static final int TRANSACTION_unregisterCallbacks = 3;
        static final int TRANSACTION_stopListening = 4;
        static final int TRANSACTION_clearCallbacks = 5;
        static final int TRANSACTION_getServices = 6;
        static final int TRANSACTION_getCachedServices = 7;
        static final int TRANSACTION_startListening = 8;
        public ListenServiceStub() {
            // Registering this object under the descriptor lets queryLocalInterface in asInterface
            // find it for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. For a binder living in this process it returns the
         * object itself, so calls skip parceling. Otherwise it wraps the binder in a proxy that
         * marshals every call through transact.
         */
        public static IListenService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof IListenService) ? (IListenService) iin : new ListenServiceProxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a query for the interface name; no token is checked here.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a raw binder. asInterface turns it into a callback
                    // proxy when it comes from another process, so the implementation's later
                    // callback calls travel back to that process. A null binder yields a null
                    // callback.
                    this.registerCallback(data.readString(), IServiceDNSCallback.ServiceDNSCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerCallbacks:
                    data.enforceInterface(DESCRIPTOR);
                    // createStringArrayList rebuilds the list written by writeStringList, keeping
                    // its order. A list sent as null comes back as null.
                    this.registerCallbacks(data.createStringArrayList(), IServiceDNSCallback.ServiceDNSCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallbacks:
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterCallbacks(data.createStringArrayList(), IServiceDNSCallback.ServiceDNSCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopListening:
                    data.enforceInterface(DESCRIPTOR);
                    this.stopListening();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_clearCallbacks:
                    data.enforceInterface(DESCRIPTOR);
                    this.clearCallbacks();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getServices:
                    data.enforceInterface(DESCRIPTOR);
                    // The request carries no list, so the parameter works purely as output: the
                    // implementation fills this fresh empty list, and the list is then sent back.
                    List<ParcelService> list = new ArrayList<>();
                    this.getServices(list);
                    // The marker must precede the list, because the proxy calls readException
                    // before readTypedList and would otherwise misread the reply.
                    reply.writeNoException();
                    reply.writeTypedList(list);
                    return true;
                case TRANSACTION_getCachedServices:
                    data.enforceInterface(DESCRIPTOR);
                    List<ParcelService> cachelist = new ArrayList<>();
                    this.getCachedServices(cachelist);
                    reply.writeNoException();
                    reply.writeTypedList(cachelist);
                    return true;
                case TRANSACTION_startListening:
                    data.enforceInterface(DESCRIPTOR);
                    this.startListening();
                    reply.writeNoException();
                    return true;
                default:
                    // Codes not listed above, including unknown ones, go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class ListenServiceProxy implements IListenService {
            /**
             * Handle to the remote stub; every call is sent through it, and asBinder exposes it.
             */
            private IBinder remote;

            ListenServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void registerCallback(String type, IServiceDNSCallback callback) throws RemoteException {
                // Both parcels come from a shared pool and go back in the finally block, so they
                // are recycled even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ListenServiceStub.DESCRIPTOR);
                    data.writeString(type);
                    // A null callback is sent as a null binder, which the receiving stub turns
                    // back into a null callback.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flag 0 makes the call synchronous: transact blocks until the remote
                    // onTransact has run and filled the reply.
                    this.remote.transact(ListenServiceStub.TRANSACTION_registerCallback, data, reply, 0);
                    // Returns normally after a no-exception marker; otherwise it rethrows here the
                    // exception the other side reported in the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void registerCallbacks(List<String> types, IServiceDNSCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ListenServiceStub.DESCRIPTOR);
                    // The list is written after the token and before the callback, matching the
                    // read order in the stub's registerCallbacks case.
                    data.writeStringList(types);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(ListenServiceStub.TRANSACTION_registerCallbacks, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void unregisterCallbacks(List<String> types, IServiceDNSCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ListenServiceStub.DESCRIPTOR);
                    // The argument layout is identical to registerCallbacks; only the transaction
                    // code tells the stub to unregister.
                    data.writeStringList(types);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(ListenServiceStub.TRANSACTION_unregisterCallbacks, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void stopListening() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ListenServiceStub.DESCRIPTOR);
                    // Only the token is sent; the reply carries nothing beyond the exception
                    // status.
                    this.remote.transact(ListenServiceStub.TRANSACTION_stopListening, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void clearCallbacks() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ListenServiceStub.DESCRIPTOR);
                    // The request holds just the token, like stopListening, and is dispatched
                    // under its own code.
                    this.remote.transact(ListenServiceStub.TRANSACTION_clearCallbacks, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void getServices(List<ParcelService> list) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ListenServiceStub.DESCRIPTOR);
                    this.remote.transact(ListenServiceStub.TRANSACTION_getServices, data, reply, 0);
                    reply.readException();
                    // Fills the caller's list with the entries the service wrote, rebuilding each
                    // one through ParcelService.CREATOR. The caller sees the result only through
                    // this list.
                    reply.readTypedList(list, ParcelService.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void getCachedServices(List<ParcelService> list) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ListenServiceStub.DESCRIPTOR);
                    this.remote.transact(ListenServiceStub.TRANSACTION_getCachedServices, data, reply, 0);
                    reply.readException();
                    // Uses the same reply layout as getServices (exception status, then a typed
                    // list), but under the cached-services code.
                    reply.readTypedList(list, ParcelService.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startListening() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(ListenServiceStub.DESCRIPTOR);
                    // Like stopListening, this sends only the token and blocks until the service
                    // acknowledges.
                    this.remote.transact(ListenServiceStub.TRANSACTION_startListening, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
