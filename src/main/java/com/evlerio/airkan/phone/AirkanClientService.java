/*
 * Bound Android service that routes every client IPC call to one worker, ClientThread. All
 * coordination state is static, so every ClientBinder and the service instance share the same
 * thread, callback and flags. onCreate resets that state, starts the thread and clears the device
 * registry. onDestroy stops the thread. Each binder method forwards to the thread and returns its
 * result or 0. Calls that start playback or photo requests acquire the thread's Wi-Fi lock through
 * endSession, and calls that release a handle or close a photo view release it through
 * beginSession.
 */
package com.evlerio.airkan.phone;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Size;

import com.evlerio.airkan.common.DeviceRegistry;
import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.ProtocolInfo;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoInfo;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoQueryData;
import com.evlerio.airkan.common.aidl.video.ParcelEvlerioVideoInfo;
import com.evlerio.airkan.common.aidl.video.ParcelQueryData;
import com.evlerio.airkan.common.aidl.video.ParcelVideoBasicInfo;
import com.evlerio.airkan.common.aidl.video.ParcelVideoURL;
import com.evlerio.airkan.phone.callback.DeviceServiceCallback;
import com.evlerio.airkan.phone.callback.PhotoServiceCallback;
import com.evlerio.airkan.phone.callback.VideoServiceCallback;
import com.evlerio.mdnssd.listener.aidl.IListenService;

import java.util.ArrayList;
import java.util.List;

public class AirkanClientService extends Service {
    /**
     * Static, so it outlives a single service instance. resetState sets it back to null.
     */
    private static IListenService mdnsListener = null;
    /**
     * Service types for discovery. resetState clears the list and leaves exactly one entry.
     */
    private static List<String> serviceTypes = new ArrayList<String>();
    private NotificationManager notificationManager;

    private static boolean connected = false;
    private Handler handler = new Handler();
    /**
     * Connection callback set and cleared by ClientBinder. Every write holds lock.
     */
    private static DeviceServiceCallback clientCallback = null;
    /**
     * A zero-length array used only as the monitor that guards clientCallback.
     */
    private static byte[] lock = new byte[0];
    private static boolean busy = false;

    /**
     * Public static registry shared with other code. onCreate empties it each time the service is
     * created.
     */
    public static DeviceRegistry sharedConfig = new DeviceRegistry();

    /**
     * The single worker thread. It is static so binder methods and the static session helpers can
     * reach it, and it is null until onCreate starts it.
     */
    private static ClientThread clientThread = null;
    private static ProtocolInfo clientInfo = null;

    /**
     * Static fields survive a destroyed service within the same process, so this clears whatever
     * the previous instance left. Nulling clientThread here is what lets startClientThread create
     * a fresh thread.
     */
    private void resetState() {
        clientThread = null;
        mdnsListener = null;
        connected = false;
        clientCallback = null;
        busy = false;
        serviceTypes.clear();
        serviceTypes.add("_airkan._tcp.local.");
        clientInfo = new ProtocolInfo();
    }

    @Override
    public void onCreate() {
        Logger.setLevel(3);
        Logger.debug("AirkanCliService", " ==  ==  ==  ==  ==  == > onCreate");

        // This must run before startClientThread. Running it afterwards would null the reference
        // to the thread that was just started.
        resetState();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        startClientThread();
        sharedConfig.clear();

        super.onCreate();
        Logger.debug("AirkanCliService", " ==  ==  ==  ==  ==  == > onCreate done");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("AirkanCliService", " ==  ==  ==  ==  ==  == > onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("AirkanCliService", " ==  ==  ==  ==  ==  == > onBind");
        // Each bind gets its own ClientBinder, but they all share the static thread and callback.
        return new ClientBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug("AirkanCliService", " ==  ==  ==  ==  ==  == > onUnbind");
        // Returning false means Android will not call onRebind when clients bind again later.
        return false;
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.debug("AirkanCliService", " ==  ==  ==  ==  ==  == > onRebind");
    }

    @Override
    public void onDestroy() {
        Logger.debug("AirkanCliService", " ==  ==  ==  ==  ==  == > AirkanClientService.onDestroy");
        // This stops the thread but keeps the reference. It is only cleared by resetState on the
        // next onCreate.
        stopClientThread();
        stopService();
        super.onDestroy();
    }

    public void startClientThread() {
        // The null check keeps a second thread from being created while one is referenced.
        if (clientThread == null) {
            clientThread = new ClientThread(this);
            Logger.debug("AirkanCliService", "thread is not alive. restart.");
            clientThread.start();
        }
    }

    public void stopClientThread() {
        if (clientThread != null) {
            clientThread.stopClientThread();
        }
        Logger.info("AirkanCliService", "client thread stopped");
    }

    public void stopService() {
        Logger.debug("AirkanCliService", "To stop service");
        Logger.debug("AirkanCliService", "Stop service done");
    }

    // the phone's screen size
    public static Size getScreenInfo() {
        // Resources.getSystem() gives the system display metrics without a Context, which allows
        // this method to be static.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }

    public static ProtocolInfo getClientInfo() {
        return clientInfo;
    }

    /**
     * Releases the thread's Wi-Fi lock. If no thread exists yet, it only logs a warning and
     * returns.
     */
    static void beginSession() {
        if (clientThread == null) {
            Logger.warn("AirkanCliService", "client thread is not ready");
            return;
        }
        clientThread.releaseWifiLock();
    }

    /**
     * Acquires the thread's Wi-Fi lock, with the same warning-only behaviour when no thread
     * exists.
     */
    static void endSession() {
        if (clientThread == null) {
            Logger.warn("AirkanCliService", "client thread is not ready");
            return;
        }
        clientThread.acquireWifiLock();
    }

    /**
     * Binder handed to bound clients. Apart from the two connection-callback methods, every method
     * forwards to the shared clientThread.
     */
    public class ClientBinder extends com.evlerio.airkan.phone.callback.AirkanClientService.Stub {

        @Override
        public void setConnectionCallback(DeviceServiceCallback callback) throws RemoteException {
            // The lock makes the callback swap visible to other threads that synchronize on the
            // same monitor.
            synchronized (lock) {
                clientCallback = callback;
            }
        }

        @Override
        public void disconnect() throws RemoteException {
            synchronized (lock) {
                // Only the callback is dropped. The thread's device connection is left as it is.
                clientCallback = null;
            }
        }



        @Override
        public void addEventCallback(VideoServiceCallback callback) throws RemoteException {
            clientThread.registerVideoCallback(callback);
        }

        @Override
        public void removeEventCallback(VideoServiceCallback callback) throws RemoteException {
            clientThread.unregisterVideoCallback(callback);
        }


        @Override
        public void setProgressCallback(PhotoServiceCallback callback) throws RemoteException {
            clientThread.registerPhotoCallback(callback);
        }

        @Override
        public void stop() throws RemoteException {
            // Removes the photo callback that setProgressCallback registered. No argument is
            // needed because only one photo callback is passed to the thread.
            clientThread.unregisterPhotoCallback();
        }



        @Override
        public int registerDevice(String type, String name) throws RemoteException {
            Logger.debug("AirkanCliService", "connect enter");
            // The thread's result code is returned unchanged to the remote caller.
            int re = clientThread.connectByServerInfo(type, name);
            Logger.debug("AirkanCliService", "called connect");
            return re;
        }


        @Override
        public int bindDevice(String host, String deviceName, int deviceType) throws RemoteException {
            Logger.debug("AirkanCliService", "connect enter");
            // Connects by host address, name and type, and passes back the thread's return code.
            int re = clientThread.connectByAddress(host, deviceName, deviceType);
            Logger.debug("AirkanCliService", "called connect");
            return re;
        }

        @Override
        public int unregisterDevice(String name, String host) throws RemoteException {
            Logger.debug("AirkanCliService", "connect enter");
            // Forwards name and host to reservedConnect and returns its code.
            int re = clientThread.reservedConnect(name, host);
            Logger.debug("AirkanCliService", "called connect");
            return re;
        }


        @Override
        public void setMode(int code) throws RemoteException {
            Logger.debug("AirkanCliService", "disConnect enter");
            // The code argument is ignored. Every call disconnects the thread.
            clientThread.disconnect();
            Logger.debug("AirkanCliService", "called disConnect");
        }


        @Override
        public int playVideo(int which, ParcelVideoBasicInfo currentUri, List<ParcelVideoURL> playUri, ParcelEvlerioVideoInfo startTime) throws RemoteException {
            Logger.debug("AirkanCliService", "play enter");
            // Acquires the Wi-Fi lock before playback starts.
            endSession();
            // The last argument is false for a fresh play. updateVideo passes true through the
            // same thread method.
            clientThread.playVideo(which, currentUri, playUri, startTime, false);
            Logger.debug("AirkanCliService", "called play");
            return 0;
        }

        @Override
        public int updateVideo(int which, ParcelVideoBasicInfo currentUri, List<ParcelVideoURL> playUri, ParcelEvlerioVideoInfo startTime) throws RemoteException {
            Logger.debug("AirkanCliService", "play enter");
            endSession();
            clientThread.playVideo(which, currentUri, playUri, startTime, true);
            Logger.debug("AirkanCliService", "called play");
            return 0;
        }

        @Override
        public int openResource(int which, String uri) {
            Logger.debug("AirkanCliService", "play enter");
            endSession();
            // Plays a bare URI on the target, after acquiring the Wi-Fi lock.
            clientThread.playUrl(which, uri);
            Logger.debug("AirkanCliService", "called play");
            return 0;
        }


        @Override
        public int getVolume(int which) throws RemoteException {
            Logger.debug("AirkanCliService", "stop enter");
            // Stops playback on the target and always returns 0, whatever the thread does.
            clientThread.stopPlayback(which);
            Logger.debug("AirkanCliService", "called stop");
            return 0;
        }

        @Override
        public int getPlayState(int which) throws RemoteException {
            Logger.debug("AirkanCliService", "pause enter");
            // Pauses playback on the target.
            clientThread.pausePlayback(which);
            Logger.debug("AirkanCliService", "called pause");
            return 0;
        }

        @Override
        public int getPosition(int which) throws RemoteException {
            Logger.debug("AirkanCliService", "resume enter");
            // Resumes playback on the target.
            clientThread.resumePlayback(which);
            Logger.debug("AirkanCliService", "called resume");
            return 0;
        }

        @Override
        public int setDimension(int which, int pos) throws RemoteException {
            Logger.debug("AirkanCliService", "seek enter" + ", pos:" + pos);
            // Seeks the target to pos.
            clientThread.seekPlayback(which, pos);
            Logger.debug("AirkanCliService", "called seek");
            return 0;
        }

        @Override
        public int queryVideo(int which, ParcelQueryData queryData) throws RemoteException {
            // queryData must not be null, because its fields are read for this log line before the
            // query is forwarded.
            Logger.debug("AirkanCliService", "query enter" + ", len[" + queryData.length + "] pos[" + queryData.position
                    + "] title[" + queryData.title + "]" + " url[" + queryData.url + "]");
            clientThread.queryVideo(which, queryData);
            Logger.debug("AirkanCliService", "called query");
            return 0;
        }


        @Override
        public int getDuration(int which) throws RemoteException {
            Logger.debug("AirkanCliService", "release enter");
            // Releases the Wi-Fi lock before the target's handle is released.
            beginSession();
            clientThread.releaseHandle(which);
            Logger.debug("AirkanCliService", "called release");
            return 0;
        }

        @Override
        public int sendByteCommand(int which, byte resolution) throws RemoteException {
            Logger.debug("AirkanCliService", "setResolution enter" + ", resolution:" + resolution);
            // Forwards the byte unchanged as the target's resolution.
            clientThread.setResolution(which, resolution);
            Logger.debug("AirkanCliService", "called setResolution");
            return 0;
        }

        @Override
        public int adjustByte(int which, byte preferSource) throws RemoteException {
            Logger.debug("AirkanCliService", "setSource enter" + ", preferSource:" + preferSource);
            // Forwards the byte as the preferred source.
            clientThread.setSource(which, preferSource);
            Logger.debug("AirkanCliService", "called setSource");
            return 0;
        }

        @Override
        public int setVolumeByte(int which, byte volumeSource) throws RemoteException {
            Logger.debug("AirkanCliService", "setVolume enter" + ", volume:" + volumeSource);
            // Forwards the byte as the volume.
            clientThread.setVolume(which, volumeSource);
            Logger.debug("AirkanCliService", "called setVolume");
            return 0;
        }

        @Override
        public int removeResource(int which, String photoURL) throws RemoteException {
            Logger.debug("AirkanCliService", "photoRequest enter");
            // Acquires the Wi-Fi lock, then forwards photoURL to requestPhoto.
            endSession();
            clientThread.requestPhoto(which, photoURL);
            Logger.debug("AirkanCliService", "called photoRequest");
            return 0;
        }

        @Override
        public int showPhotos(int which, ParcelPhotoInfo[] photos) throws RemoteException {
            Logger.debug("AirkanCliService", "photoPush enter");
            clientThread.pushPhotos(which, photos);
            Logger.debug("AirkanCliService", "called photoPush");
            return 0;
        }

        @Override
        public int configureStream(int which, boolean random, int delay, int duration, boolean animate) throws RemoteException {
            Logger.debug("AirkanCliService", "photoShow enter");
            // delay and duration are narrowed to short, so values outside -32768 to 32767 wrap.
            // For example, 40000 becomes 40000 - 65536 = -25536.
            clientThread.showPhoto(which, random, (short) delay, (short) duration, animate);
            Logger.debug("AirkanCliService", "called photoShow");
            return 0;
        }

        @Override
        public int setEnabled(int which, boolean bPhoto, int index) throws RemoteException {
            Logger.debug("AirkanCliService", "photoClean enter");
            // Forwards the photo flag and index to cleanPhotos.
            clientThread.cleanPhotos(which, bPhoto, index);
            Logger.debug("AirkanCliService", "called photoClean");
            return 0;
        }

        @Override
        public int queryPhoto(int which, ParcelPhotoQueryData queryData) throws RemoteException {
            Logger.debug("AirkanCliService", "photoQuery enter");
            clientThread.queryPhotos(which, queryData);
            Logger.debug("AirkanCliService", "called photoQuery");
            return 0;
        }

        @Override
        public int getSpeed(int which) throws RemoteException {
            Logger.debug("AirkanCliService", "photoClose enter");
            // Releases the Wi-Fi lock, then closes the photo view on the target.
            beginSession();
            clientThread.closePhoto(which);
            Logger.debug("AirkanCliService", "called photoClose");
            return 0;
        }

        @Override
        public int setLayerParams(int which, int photoId, int[] photos, float animate)
                throws RemoteException {
            Logger.debug("AirkanCliService", "photoViewSync enter");
            // Forwards the photo id, photo array and float value to syncPhotoView.
            clientThread.syncPhotoView(which, photoId, photos, animate);
            Logger.debug("AirkanCliService", "called photoViewSync");
            return 0;
        }

        @Override
        public int setRenderParams(int which, int photoId, boolean rotate, float scale) throws RemoteException {
            Logger.debug("AirkanCliService", "photoRotate enter");
            // Forwards the rotate flag and scale to rotatePhoto.
            clientThread.rotatePhoto(which, photoId, rotate, scale);
            Logger.debug("AirkanCliService", "called photoRotate");
            return 0;
        }

        @Override
        public int connectDevice(String deviceId) throws RemoteException {
            Logger.debug("AirkanCliService", "buildHandleMap enter");
            // Forwards the id string to buildHandleMap.
            clientThread.buildHandleMap(deviceId);
            Logger.debug("AirkanCliService", "called buildHandleMap");
            return 0;
        }

        @Override
        public int removeDevice(String personalDir) throws RemoteException {
            Logger.debug("AirkanCliService", "photoShowNew enter");
            // Forwards the directory string to showPhotoNew.
            clientThread.showPhotoNew(personalDir);
            Logger.debug("AirkanCliService", "called photoShowNew");
            return 0;
        }
    }
}
