package com.evlerio.airkan.photosend.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The interface of com.evlerio.airkan.photosend.PhotoSendService (also known as IPhotoSendService).
 * getState stops the sender.
 */
public interface PhotoSendService extends IInterface {
    int startSending(String host, int port, int targetWidth, int targetHeight) throws RemoteException;

    void registerCallback(PhotoSendServiceCallback cb) throws RemoteException;

    void stop() throws RemoteException;

    int getState() throws RemoteException;

    int sendPhotoWithFlags(String file, int handle, int sendType, boolean retry, boolean compressed,
            boolean originalSize) throws RemoteException;

    int sendPhotoData(String name, byte[] data, int handle, int sendType, boolean retry, boolean compressed)
            throws RemoteException;

    int sendChunk(byte[] data, int index, int length) throws RemoteException;

    void sendPhotoInfo(String fileName, int sendType, int count, int queueId, int byteLen, boolean retry,
            boolean compressed) throws RemoteException;

    abstract class Stub extends Binder implements PhotoSendService {
        private static final String DESCRIPTOR = "com.evlerio.airkan.photosend.aidl.IPhotoSendService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static PhotoSendService asInterface(IBinder obj) {
            IInterface iin = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof PhotoSendService ? (PhotoSendService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
