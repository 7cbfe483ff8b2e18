package com.evlerio.airkan.photosend.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Events of the photo send service: onStateChanged (a photo was sent or not), onEnabled (the data
 * link is up or down), onProgress (an error code), and the photo data handed back in one piece or in
 * 256 KiB chunks.
 */
public interface PhotoSendServiceCallback extends IInterface {
    void onStateChanged(boolean success, int handle) throws RemoteException;

    void onEnabled(boolean connected) throws RemoteException;

    void onFinished() throws RemoteException;

    void onProgress(int error) throws RemoteException;

    int onFileReceived(byte[] data, int handle, String fileName) throws RemoteException;

    int onChunkReceived(byte[] data, int blockNumber, int length) throws RemoteException;

    void onPhotoUpdated(String fileName, int totalChunks, int handle, int dataSize) throws RemoteException;

    abstract class Stub extends Binder implements PhotoSendServiceCallback {
        private static final String DESCRIPTOR = "com.evlerio.airkan.photosend.aidl.PhotoSendServiceCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static PhotoSendServiceCallback asInterface(IBinder obj) {
            IInterface iin = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof PhotoSendServiceCallback ? (PhotoSendServiceCallback) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
