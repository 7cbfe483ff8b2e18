package com.evlerio.airkan.phone.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.evlerio.airkan.common.aidl.photo.ParcelPhotoInfo;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoQueryData;
import com.evlerio.airkan.common.aidl.video.ParcelEvlerioVideoInfo;
import com.evlerio.airkan.common.aidl.video.ParcelQueryData;
import com.evlerio.airkan.common.aidl.video.ParcelVideoBasicInfo;
import com.evlerio.airkan.common.aidl.video.ParcelVideoURL;

import java.util.List;

/**
 * The interface of com.evlerio.airkan.phone.AirkanClientService (also known as IClientService).
 * Several names do not tell what the service does with them: getVolume stops, getPlayState pauses,
 * getPosition resumes, setDimension seeks, getDuration releases, sendByteCommand sets the resolution,
 * adjustByte the source, setVolumeByte the volume, removeResource requests photos, showPhotos pushes,
 * configureStream shows, setEnabled cleans, getSpeed closes photos, setLayerParams syncs the view,
 * setRenderParams rotates, connectDevice builds the handle map, removeDevice shows the new way.
 */
public interface AirkanClientService extends IInterface {
    void setConnectionCallback(DeviceServiceCallback callback) throws RemoteException;

    void disconnect() throws RemoteException;

    void addEventCallback(VideoServiceCallback callback) throws RemoteException;

    void removeEventCallback(VideoServiceCallback callback) throws RemoteException;

    void setProgressCallback(PhotoServiceCallback callback) throws RemoteException;

    void stop() throws RemoteException;

    int registerDevice(String type, String name) throws RemoteException;

    int bindDevice(String host, String deviceName, int deviceType) throws RemoteException;

    int unregisterDevice(String name, String host) throws RemoteException;

    void setMode(int code) throws RemoteException;

    int playVideo(int which, ParcelVideoBasicInfo info, List<ParcelVideoURL> urls, ParcelEvlerioVideoInfo videoInfo) throws RemoteException;

    int updateVideo(int which, ParcelVideoBasicInfo info, List<ParcelVideoURL> urls, ParcelEvlerioVideoInfo videoInfo) throws RemoteException;

    int openResource(int which, String uri) throws RemoteException;

    int getVolume(int which) throws RemoteException;

    int getPlayState(int which) throws RemoteException;

    int getPosition(int which) throws RemoteException;

    int setDimension(int which, int pos) throws RemoteException;

    int queryVideo(int which, ParcelQueryData queryData) throws RemoteException;

    int getDuration(int which) throws RemoteException;

    int sendByteCommand(int which, byte resolution) throws RemoteException;

    int adjustByte(int which, byte preferSource) throws RemoteException;

    int setVolumeByte(int which, byte volume) throws RemoteException;

    int removeResource(int which, String photoURL) throws RemoteException;

    int showPhotos(int which, ParcelPhotoInfo[] photos) throws RemoteException;

    int configureStream(int which, boolean random, int delay, int duration, boolean animate) throws RemoteException;

    int setEnabled(int which, boolean bPhoto, int index) throws RemoteException;

    int queryPhoto(int which, ParcelPhotoQueryData queryData) throws RemoteException;

    int getSpeed(int which) throws RemoteException;

    int setLayerParams(int which, int photoId, int[] photos, float animate) throws RemoteException;

    int setRenderParams(int which, int photoId, boolean rotate, float scale) throws RemoteException;

    int connectDevice(String deviceId) throws RemoteException;

    int removeDevice(String personalDir) throws RemoteException;

    abstract class Stub extends Binder implements AirkanClientService {
        private static final String DESCRIPTOR = "com.evlerio.airkan.phone.callback.IClientService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static AirkanClientService asInterface(IBinder obj) {
            IInterface iin = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof AirkanClientService ? (AirkanClientService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
