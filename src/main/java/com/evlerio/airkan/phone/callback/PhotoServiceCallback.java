package com.evlerio.airkan.phone.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.evlerio.airkan.common.aidl.photo.ParcelOfferData;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoQueryData;
import com.evlerio.airkan.common.aidl.photo.ParcelSliderType;

/**
 * Photo events of the Airkan client service. onProgress: connect result as for video; onOffer: the
 * TV's photo port and screen; onMessage: the TV's response to a request; onPhotoIds: photos the TV
 * pulls; onStart: disconnected; onStop: released by the TV; onUriChanged: handle map response.
 */
public interface PhotoServiceCallback extends IInterface {
    void onProgress(int handle, int result) throws RemoteException;

    void onOffer(int handle, ParcelOfferData data) throws RemoteException;

    void onMessage(int handle, byte code, int result, String message) throws RemoteException;

    void onQueryResult(int handle, ParcelPhotoQueryData data, ParcelSliderType[] sliders) throws RemoteException;

    void onPhotoIds(int[] ids) throws RemoteException;

    void onStart() throws RemoteException;

    void onStop() throws RemoteException;

    void onUriChanged(String message) throws RemoteException;

    abstract class Stub extends Binder implements PhotoServiceCallback {
        private static final String DESCRIPTOR = "com.evlerio.airkan.phone.callback.PhotoServiceCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static PhotoServiceCallback asInterface(IBinder obj) {
            IInterface iin = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof PhotoServiceCallback ? (PhotoServiceCallback) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
