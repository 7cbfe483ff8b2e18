/*
 * Defines a Binder IPC contract for querying a port, status and connection count, handing a
 * request string over and getting a string back, and filtering a list of paths. Stub is the
 * receiving side: it registers itself under a descriptor string, and onTransact decodes each
 * incoming transaction code into a call to the abstract methods. Proxy2 is the calling side: each
 * method writes the same descriptor token and its arguments into a Parcel, sends them
 * synchronously, then reads the reply. asInterface chooses between the two. Both sides depend on
 * the TRANSACTION_ constants and on matching read and write order.
 */
package com.evlerio.airkan.http.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * 远程服务接口.
 */
public interface HttpService extends IInterface {
    /**
     * 获取服务端口.
     *
     * @return 端口号
     */
    int getPort() throws RemoteException;

    /**
     * 处理请求.
     *
     * @param request 请求参数
     * @return 响应结果
     */
    String handleRequest(String request) throws RemoteException;


    /**
     * 过滤通讯路径.
     * @param paths 待过滤路径
     * @return 实际支持的路径
     */

    List<String> filterPaths(List<String> paths) throws RemoteException;

    /**
     * 返回服务当前状态.
     */
    int getStatus() throws RemoteException;

    /**
     * 返回服务当前连接数.
     */
    int getConnectionCount() throws RemoteException;

    /**
     * 远程服务基类.
     */
    public static abstract class Stub extends Binder implements HttpService {
        /**
         * constructor
         */
        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface in the same
            // process return it directly, so asInterface can skip the proxy and avoid parceling.
            this.attachInterface(this, "com.evlerio.airkan.http.aidl.IHttpService");
        }

        /**
         * 转换成远程服务接口.
         *
         * @param obj 服务对象
         * @return 远程服务接口
         */
        public static HttpService asInterface(IBinder obj) {
            // A null binder gives a null interface, so callers must check the result before using
            // it.
            if (obj == null) {
                return null;
            }
            // When the binder lives in this process and was attached with the same descriptor, the
            // local Stub is returned and calls become plain Java calls.
            android.os.IInterface iin = obj.queryLocalInterface("com.evlerio.airkan.http.aidl.IHttpService");
            if ((iin != null) && (iin instanceof HttpService)) {
                return (HttpService) iin;
            }
            // Any other binder is treated as remote, and every call on the wrapper goes through
            // transact.
            return new HttpService.Stub.Proxy2(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so it is handed out as-is.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            String descriptor = "com.evlerio.airkan.http.aidl.IHttpService";
            switch (code) {
                // The framework uses this code to ask for the descriptor, so it is answered
                // without checking an interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                case TRANSACTION_getPort:
                    // This reads and checks the token that Proxy2 wrote first. A token that does
                    // not match makes Parcel throw a SecurityException before the method runs.
                    data.enforceInterface(descriptor);
                    int _result = this.getPort();
                    // The no-exception header must come before the result, because the proxy calls
                    // readException before it reads any value.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case TRANSACTION_handleRequest:
                    data.enforceInterface(descriptor);
                    // The argument is read in the same position the proxy wrote it, directly after
                    // the token.
                    String _arg0 = data.readString();
                    String _result_str = this.handleRequest(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result_str);
                    return true;
                case TRANSACTION_getStatus:
                    data.enforceInterface(descriptor);
                    int _result_int = this.getStatus();
                    reply.writeNoException();
                    reply.writeInt(_result_int);
                    return true;
                case TRANSACTION_getConnectionCount:
                    data.enforceInterface(descriptor);
                    int _result_conn_count = this.getConnectionCount();
                    reply.writeNoException();
                    reply.writeInt(_result_conn_count);
                    return true;
                case TRANSACTION_filterPaths:
                    data.enforceInterface(descriptor);
                    // The list is rebuilt from the parcel in the form Proxy2 wrote with
                    // writeStringList.
                    List<String> _result_paths = this.filterPaths(data.createStringArrayList());
                    reply.writeNoException();
                    reply.writeStringList(_result_paths);
                    return true;
            }
            // Codes not handled here fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side wrapper for a binder in another process. Each method packs its call into a
         * Parcel and blocks until the reply arrives.
         */
        private static class Proxy2 implements HttpService {
            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, not the proxy itself.
                return remote;
            }

            @Override
            public int getPort() throws RemoteException {
                String descriptor = "com.evlerio.airkan.http.aidl.IHttpService";
                // Both parcels are taken from the pool and recycled in finally, so they go back to
                // it even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result = 0;
                try {
                    _data.writeInterfaceToken(descriptor);
                    // Flag 0 makes this a synchronous call that waits for onTransact on the other
                    // side to fill the reply.
                    this.remote.transact(HttpService.Stub.TRANSACTION_getPort, _data, _reply, 0);
                    // This rethrows any exception the remote side wrote. Otherwise it consumes the
                    // header from writeNoException so the next read gets the result.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String handleRequest(String request) throws RemoteException {
                String descriptor = "com.evlerio.airkan.http.aidl.IHttpService";
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result = null;
                try {
                    _data.writeInterfaceToken(descriptor);
                    // The argument is written after the token, which is the order the stub reads
                    // it.
                    _data.writeString(request);
                    this.remote.transact(HttpService.Stub.TRANSACTION_handleRequest, _data, _reply,
                            0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getStatus() throws RemoteException {
                String descriptor = "com.evlerio.airkan.http.aidl.IHttpService";
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result = 0;
                try {
                    _data.writeInterfaceToken(descriptor);
                    this.remote.transact(HttpService.Stub.TRANSACTION_getStatus, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getConnectionCount() throws RemoteException {
                String descriptor = "com.evlerio.airkan.http.aidl.IHttpService";
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result = 0;
                try {
                    _data.writeInterfaceToken(descriptor);
                    this.remote.transact(HttpService.Stub.TRANSACTION_getConnectionCount, _data,
                            _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public List<String> filterPaths(List<String> paths) throws RemoteException {
                String descriptor = "com.evlerio.airkan.http.aidl.IHttpService";
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<String> _result = null;
                try {
                    _data.writeInterfaceToken(descriptor);
                    // The list is written in the format the stub reads back with
                    // createStringArrayList.
                    _data.writeStringList(paths);
                    this.remote.transact(HttpService.Stub.TRANSACTION_filterPaths, _data, _reply,
                            0);
                    _reply.readException();
                    // The result is rebuilt as a new ArrayList from the reply parcel.
                    _result = _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Transaction codes count up from FIRST_CALL_TRANSACTION. Stub and Proxy2 both use these
         * constants, so both ends of a call must agree on these numbers.
         */
        static final int TRANSACTION_getPort = (FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_handleRequest = (FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getStatus = (FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getConnectionCount = (FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_filterPaths = (FIRST_CALL_TRANSACTION + 4);
    }
}
