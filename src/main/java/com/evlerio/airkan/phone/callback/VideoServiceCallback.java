package com.evlerio.airkan.phone.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.evlerio.airkan.common.aidl.video.ParcelQueryData;
import com.evlerio.airkan.common.aidl.video.ParcelReverseRequest;

/**
 * Video events of the Airkan client service. onProgress: connect result (0 connected with a handle,
 * -1 version mismatch, -3 connection error, -4 can not connect); onStatusMessage: the TV's response to
 * a request (its code, error, message); onPlay: disconnected; onStop: released by the TV;
 * onEnd: network congestion; onUriChanged: an inform text of the TV.
 */
public interface VideoServiceCallback extends IInterface {
    void onProgress(int handle, int result) throws RemoteException;

    void onStatusMessage(int handle, byte type, int statusCode, String message) throws RemoteException;

    void onQueryResult(int handle, ParcelQueryData data) throws RemoteException;

    void onPlay() throws RemoteException;

    void onStop() throws RemoteException;

    void onEnd() throws RemoteException;

    void onUriChanged(String message) throws RemoteException;

    int onReverseRequest(ParcelReverseRequest data) throws RemoteException;

    abstract class Stub extends Binder implements VideoServiceCallback {
        private static final String DESCRIPTOR = "com.evlerio.airkan.phone.callback.VideoServiceCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static VideoServiceCallback asInterface(IBinder obj) {
            IInterface iin = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof VideoServiceCallback ? (VideoServiceCallback) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
