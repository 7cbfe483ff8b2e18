package com.evlerio.remotecontroller.phone.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.airkan.common.aidl.video.ParcelEvlerioVideoInfo;
import com.evlerio.airkan.common.aidl.video.ParcelVideoBasicInfo;

import java.util.List;

/**
 * Binder interface (IRCClientService) of the remote controller service. The method
 * names are the ones RCClientService.RemoteControllerStub implements: registerCallback /
 * release = device callback, addListener / init = RC callback, sendKeyEvent, sendMotionEvent,
 * handleCommand = IME control, playVideo, queryCommand = miracast command, setWindowBounds =
 * reverse projection control, getStatus = ADB scan, getDeviceList, sendText(WithArg) = connect
 * by name, sendRequest(WithArgs) = connect by address, setState = disconnect, sendMediaKey =
 * Wake-on-LAN.
 */
public interface IRCClientService extends IInterface {

    void registerCallback(DeviceServiceCallback cb) throws RemoteException;

    void release() throws RemoteException;

    void addListener(RcServiceCallback listener) throws RemoteException;

    void init() throws RemoteException;

    int sendKeyEvent(int serial, KeyEvent event, String addr) throws RemoteException;

    int sendMotionEvent(int serial, MotionEvent event, String addr) throws RemoteException;

    int handleCommand(int commandCode, int value, String text) throws RemoteException;

    int playVideo(int serial, ParcelVideoBasicInfo basicInfo, ParcelEvlerioVideoInfo dkInfo) throws RemoteException;

    int queryCommand(int command, int value, String addr) throws RemoteException;

    int setWindowBounds(int id, int x, int y, int scale) throws RemoteException;

    int getStatus() throws RemoteException;

    int getDeviceList(List<ParcelDeviceData> devices) throws RemoteException;

    int sendText(String text, String cid) throws RemoteException;

    int sendTextWithArg(String arg, String text, String cid) throws RemoteException;

    int sendRequest(String text, String cid, int port, String serviceName) throws RemoteException;

    int sendRequestWithArgs(String arg, String text, String cid, int port, String serviceName) throws RemoteException;

    void setState(int serial) throws RemoteException;

    void sendMediaKey(String ip, String mac) throws RemoteException;

    public abstract static class Stub extends Binder implements IRCClientService {
        private static final String DESCRIPTOR = "com.evlerio.remotecontroller.phone.aidl.IRCClientService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRCClientService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local != null && local instanceof IRCClientService) {
                return (IRCClientService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static <T> T readTyped(Parcel data, Parcelable.Creator<T> creator) {
            return data.readInt() != 0 ? creator.createFromParcel(data) : null;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < 1 || code > 18) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            int result = 0;
            switch (code) {
                case 1:
                    registerCallback(DeviceServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 2:
                    release();
                    reply.writeNoException();
                    return true;
                case 3:
                    addListener(RcServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 4:
                    init();
                    reply.writeNoException();
                    return true;
                case 5:
                    result = sendKeyEvent(data.readInt(), readTyped(data, KeyEvent.CREATOR), data.readString());
                    break;
                case 6:
                    result = sendMotionEvent(data.readInt(), readTyped(data, MotionEvent.CREATOR), data.readString());
                    break;
                case 7:
                    result = handleCommand(data.readInt(), data.readInt(), data.readString());
                    break;
                case 8:
                    result = playVideo(data.readInt(), readTyped(data, ParcelVideoBasicInfo.CREATOR),
                            readTyped(data, ParcelEvlerioVideoInfo.CREATOR));
                    break;
                case 9:
                    result = queryCommand(data.readInt(), data.readInt(), data.readString());
                    break;
                case 10:
                    result = setWindowBounds(data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    break;
                case 11:
                    result = getStatus();
                    break;
                case 12: {
                    List<ParcelDeviceData> devices = new java.util.ArrayList<ParcelDeviceData>();
                    result = getDeviceList(devices);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeTypedList(devices);
                    return true;
                }
                case 13:
                    result = sendText(data.readString(), data.readString());
                    break;
                case 14:
                    result = sendTextWithArg(data.readString(), data.readString(), data.readString());
                    break;
                case 15:
                    result = sendRequest(data.readString(), data.readString(), data.readInt(), data.readString());
                    break;
                case 16:
                    result = sendRequestWithArgs(data.readString(), data.readString(), data.readString(),
                            data.readInt(), data.readString());
                    break;
                case 17:
                    setState(data.readInt());
                    reply.writeNoException();
                    return true;
                case 18:
                    sendMediaKey(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
            }
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        private static class Proxy implements IRCClientService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private static void writeTyped(Parcel data, Parcelable p) {
                if (p != null) {
                    data.writeInt(1);
                    p.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            // sends the call; returns the int result (0 for void calls)
            private int call(int code, Parcel data, boolean hasResult) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return hasResult ? reply.readInt() : 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(DeviceServiceCallback cb) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                call(1, data, false);
            }

            @Override
            public void release() throws RemoteException {
                call(2, start(), false);
            }

            @Override
            public void addListener(RcServiceCallback listener) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(3, data, false);
            }

            @Override
            public void init() throws RemoteException {
                call(4, start(), false);
            }

            @Override
            public int sendKeyEvent(int serial, KeyEvent event, String addr) throws RemoteException {
                Parcel data = start();
                data.writeInt(serial);
                writeTyped(data, event);
                data.writeString(addr);
                return call(5, data, true);
            }

            @Override
            public int sendMotionEvent(int serial, MotionEvent event, String addr) throws RemoteException {
                Parcel data = start();
                data.writeInt(serial);
                writeTyped(data, event);
                data.writeString(addr);
                return call(6, data, true);
            }

            @Override
            public int handleCommand(int commandCode, int value, String text) throws RemoteException {
                Parcel data = start();
                data.writeInt(commandCode);
                data.writeInt(value);
                data.writeString(text);
                return call(7, data, true);
            }

            @Override
            public int playVideo(int serial, ParcelVideoBasicInfo basicInfo, ParcelEvlerioVideoInfo dkInfo)
                    throws RemoteException {
                Parcel data = start();
                data.writeInt(serial);
                writeTyped(data, basicInfo);
                writeTyped(data, dkInfo);
                return call(8, data, true);
            }

            @Override
            public int queryCommand(int command, int value, String addr) throws RemoteException {
                Parcel data = start();
                data.writeInt(command);
                data.writeInt(value);
                data.writeString(addr);
                return call(9, data, true);
            }

            @Override
            public int setWindowBounds(int id, int x, int y, int scale) throws RemoteException {
                Parcel data = start();
                data.writeInt(id);
                data.writeInt(x);
                data.writeInt(y);
                data.writeInt(scale);
                return call(10, data, true);
            }

            @Override
            public int getStatus() throws RemoteException {
                return call(11, start(), true);
            }

            @Override
            public int getDeviceList(List<ParcelDeviceData> devices) throws RemoteException {
                Parcel data = start();
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(12, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    reply.readTypedList(devices, ParcelDeviceData.CREATOR);
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int sendText(String text, String cid) throws RemoteException {
                Parcel data = start();
                data.writeString(text);
                data.writeString(cid);
                return call(13, data, true);
            }

            @Override
            public int sendTextWithArg(String arg, String text, String cid) throws RemoteException {
                Parcel data = start();
                data.writeString(arg);
                data.writeString(text);
                data.writeString(cid);
                return call(14, data, true);
            }

            @Override
            public int sendRequest(String text, String cid, int port, String serviceName) throws RemoteException {
                Parcel data = start();
                data.writeString(text);
                data.writeString(cid);
                data.writeInt(port);
                data.writeString(serviceName);
                return call(15, data, true);
            }

            @Override
            public int sendRequestWithArgs(String arg, String text, String cid, int port, String serviceName)
                    throws RemoteException {
                Parcel data = start();
                data.writeString(arg);
                data.writeString(text);
                data.writeString(cid);
                data.writeInt(port);
                data.writeString(serviceName);
                return call(16, data, true);
            }

            @Override
            public void setState(int serial) throws RemoteException {
                Parcel data = start();
                data.writeInt(serial);
                call(17, data, false);
            }

            @Override
            public void sendMediaKey(String ip, String mac) throws RemoteException {
                Parcel data = start();
                data.writeString(ip);
                data.writeString(mac);
                call(18, data, false);
            }
        }
    }
}
