/*
 * Defines a Binder callback contract of eight event methods, plus the Stub and proxy that carry
 * those events between processes. A receiver subclasses Stub and implements the methods, and a
 * sender turns the receiver's IBinder into an RcServiceCallback with Stub.asInterface. In the same
 * process that returns the Stub itself, so calls are direct; otherwise calls go through Proxy2,
 * which writes the descriptor token and the arguments into a Parcel and transacts with a numeric
 * code. Stub.onTransact reverses this: it checks the token, reads the arguments in the same order
 * and calls the matching method, so codes and argument order must stay identical on both sides.
 */
package com.evlerio.remotecontroller.phone.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback interface (IRCServiceCallback) through which the remote
 * controller service reports events back to the client.
 */
public interface RcServiceCallback extends IInterface {

    void onStatusChanged(int status, int extra) throws RemoteException;

    void onDataReceived(int id, byte type, int value, String text) throws RemoteException;

    void onDataSent(int id, byte type, int value, String text) throws RemoteException;

    void onConnected() throws RemoteException;

    void onDisconnected() throws RemoteException;

    void onError() throws RemoteException;

    void onMessage(String message) throws RemoteException;

    void onResult(int code, String message) throws RemoteException;

    /**
     * Receiving side: a subclass supplies the eight event methods, and this class turns incoming
     * transactions into calls on them.
     */
    public abstract static class Stub extends Binder implements RcServiceCallback {
        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface in the same
            // process hand back this instance, which asInterface relies on to skip parceling.
            attachInterface(this, "com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback");
        }

        /**
         * Returns null for a null binder, the local object when the binder lives in this process,
         * and otherwise a new Proxy2 wrapping the binder.
         */
        public static RcServiceCallback asInterface(IBinder binder) {
            RcServiceCallback callback;
            if(binder == null) {
                callback = null;
            }
            else {
                IInterface localInterface = binder.queryLocalInterface("com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback");
                // The instanceof check guards against a local object registered under the same
                // descriptor that does not implement this interface; such a binder falls through
                // to the proxy path.
                if(localInterface != null && localInterface instanceof RcServiceCallback) {
                    callback = (RcServiceCallback)localInterface;
                }
                else {
                    callback = new Proxy2(binder);
                }
            }

            return callback;
        }

        @Override  // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override  // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean handled = true;
            switch(code) {
                case 1: {
                    // Throws if the caller did not write this descriptor as its interface token,
                    // which Proxy2 does first in every method, so mismatched callers are rejected
                    // before any argument is read.
                    data.enforceInterface("com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback");
                    // Java evaluates arguments left to right, so the first readInt yields status
                    // and the second yields extra, matching the order Proxy2.onStatusChanged
                    // writes them.
                    this.onStatusChanged(data.readInt(), data.readInt());
                    // Writing the no-exception marker lets the sending proxy's readException
                    // return normally.
                    reply.writeNoException();
                    break;
                }
                case 2: {
                    data.enforceInterface("com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback");
                    // Reads int, byte, int, string, which is exactly the order
                    // Proxy2.onDataReceived writes; changing either side alone would misread every
                    // later field.
                    this.onDataReceived(data.readInt(), data.readByte(), data.readInt(), data.readString());
                    reply.writeNoException();
                    break;
                }
                case 3: {
                    data.enforceInterface("com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback");
                    this.onDataSent(data.readInt(), data.readByte(), data.readInt(), data.readString());
                    reply.writeNoException();
                    break;
                }
                case 4: {
                    data.enforceInterface("com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback");
                    this.onConnected();
                    reply.writeNoException();
                    break;
                }
                case 5: {
                    data.enforceInterface("com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback");
                    this.onDisconnected();
                    reply.writeNoException();
                    break;
                }
                case 6: {
                    data.enforceInterface("com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback");
                    this.onError();
                    reply.writeNoException();
                    break;
                }
                case 7: {
                    data.enforceInterface("com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback");
                    this.onMessage(data.readString());
                    reply.writeNoException();
                    break;
                }
                case 8: {
                    data.enforceInterface("com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback");
                    this.onResult(data.readInt(), data.readString());
                    reply.writeNoException();
                    break;
                }
                // This value is IBinder.INTERFACE_TRANSACTION; the reply carries only the
                // descriptor string, with no interface check or exception marker.
                case 1598968902: {
                    reply.writeString("com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback");
                    break;
                }
                default: {
                    // Unknown codes go to Binder, which returns false for codes it does not
                    // handle.
                    handled = super.onTransact(code, data, reply, flags);
                    break;
                }
            }

            return handled;
        }

        // Client-side proxy that marshals calls over the remote binder.
        private static class Proxy2 implements RcServiceCallback {
            /**
             * The remote binder every call is sent through; asBinder returns it so the proxy can
             * be passed on or compared.
             */
            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override  // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onStatusChanged(int status, int extra) throws RemoteException {
                // Parcels come from Android's pool, so each one must be recycled after use, which
                // the finally block below does.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback");
                    data.writeInt(status);
                    data.writeInt(extra);
                    // Code 1 must match the case in Stub.onTransact; flag 0 makes the call
                    // synchronous, so it blocks until the receiver's method returns.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows an exception the receiver wrote into the reply; a normal reply
                    // holds only the no-exception marker.
                    reply.readException();
                }
                finally {
                    // Runs even when transact or readException throws, so both pooled parcels are
                    // always returned.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDataReceived(int id, byte type, int value, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback");
                    data.writeInt(id);
                    data.writeByte(type);
                    data.writeInt(value);
                    data.writeString(text);
                    // Code 2 pairs with the case that calls onDataReceived.
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDataSent(int id, byte type, int value, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback");
                    data.writeInt(id);
                    data.writeByte(type);
                    data.writeInt(value);
                    data.writeString(text);
                    // Code 3 uses the same four-field layout as code 2 but dispatches to
                    // onDataSent.
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback");
                    // Only the interface token is written, since the receiver reads no arguments
                    // for code 4.
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDisconnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback");
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onError() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback");
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onMessage(String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback");
                    data.writeString(message);
                    // A null message is written as a null string and read back as null by the
                    // receiver.
                    this.remote.transact(7, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onResult(int code, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback");
                    data.writeInt(code);
                    data.writeString(message);
                    // Writes int then string, matching the readInt then readString order in case
                    // 8.
                    this.remote.transact(8, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
