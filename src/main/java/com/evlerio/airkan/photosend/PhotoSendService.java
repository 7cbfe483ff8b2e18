/*
 * Android bound service that takes photo-send requests over an AIDL binder, hands them to a
 * PhotoSender worker thread and relays the worker's reports to a remote callback. A client first
 * calls startSending to store host, port and target size and start the worker. It then passes
 * photos by path with sendPhotoWithFlags, as bytes with sendPhotoData, or in blocks with
 * sendPhotoInfo followed by sendChunk. The worker reports through CallbackHandler, which forwards
 * each report to the registered callback and drops the callback once its process is dead.
 * Unbinding stops the worker and waits for its thread to end.
 */
package com.evlerio.airkan.photosend;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.photosend.aidl.PhotoSendServiceCallback;

public class PhotoSendService extends Service {

    private static final String TAG = "PhotoSendService";
    private static WifiManager.WifiLock wifiLock = null;

    private boolean connected = false;
    private PhotoSender sender = null;
    private Handler handler = new Handler();
    private PhotoSendServiceCallback callback = null;
    private String host = null;
    private int port = 0;
    private String photoPath = null;
    private int sendWidth = 0;
    private int sendHeight = 0;
    private int handle = -1;
    private int photoType = 0;
    private boolean retry = false;
    private boolean sendOriginal = false;
    private boolean compressed = false;
    private byte[] photoData = null;
    private int blockCount = 0;
    private CallbackHandler serviceHandler = new CallbackHandler();

    /**
     * Clears the worker reference and any partly assembled block photo; connected is otherwise
     * changed only by startSender and by status messages from the worker.
     */
    private void resetState() {
        connected = false;
        sender = null;
        blockCount = 0;
        photoData = null;
    }

    @Override
    public void onCreate() {
        Logger.setLevel(3);
        Logger.debug(TAG, "============> onCreate");
        resetState();
        super.onCreate();
        Logger.debug(TAG, "============> onCreate done");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Logger.debug(TAG, "============> onStart");
        super.onStart(intent, startId);
        Logger.debug(TAG, "============> onStart done.");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(TAG, "============> onBind");
        return new PhotoSendBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops and joins the worker on the binder's last unbind; returning false tells Android
        // not to call onRebind, so a later bind goes through onBind again.
        Logger.debug(TAG, "============> onUnbind");
        stopSender();
        return false;
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.debug(TAG, "============> onRebind");
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "============> onDestroy");
        super.onDestroy();
    }

    /**
     * Uses whatever host, port and size the binder stored beforehand, so startSending must set
     * them before calling this. While connected is true a second call does nothing, and the result
     * is always 0.
     */
    int startSender() {
        if (connected) {
            Logger.debug(TAG, "already running");
        } else {
            Logger.debug(TAG, "to start photo sender");
            sender = new PhotoSender(this, serviceHandler);
            sender.setConfig(host, port, sendWidth, sendHeight);
            sender.start();
            connected = true;
        }
        return 0;
    }

    private void postSendPhoto() {
        Logger.debug(TAG, "enter postSendPhoto, handle:" + handle);
        if (sender != null) {
            // retry chooses between the worker's startSending and updateIngHandle. The handle is
            // narrowed to a short and the type to a byte, so for example a handle of 40000 arrives
            // as -25536.
            if (retry) {
                sender.startSending(photoPath, (short) handle, (byte) photoType, compressed, sendOriginal);
            } else {
                sender.updateIngHandle(photoPath, (short) handle, (byte) photoType, compressed, sendOriginal);
            }
        } else {
            Logger.warn(TAG, "mPhotosender not ready yet");
        }
    }

    private void sendPhotoBytes(String path, byte[] data, int handle, int type, boolean compressed) {
        if (sender != null) {
            sender.sendData(path, data, (short) handle, (byte) type, compressed);
        } else {
            Logger.warn(TAG, "mPhotosender not ready yet");
        }
    }

    int stopSender() {
        if (!connected) {
            Logger.debug(TAG, "already stopped");
        } else {
            Logger.debug(TAG, "to stop photo sender");
            // Empties the worker's queue, asks it to stop, then blocks the calling thread until
            // the worker thread exits. An interrupt while waiting is only printed. Neither sender
            // nor connected is reset here.
            if (sender != null) {
                sender.clearQueue();
                sender.stopSend();
                try {
                    sender.join();
                    Logger.debug(TAG, "thread stopped");
                }
                catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return 0;
    }

    public class PhotoSendBinder extends com.evlerio.airkan.photosend.aidl.PhotoSendService.Stub {

        @Override
        public int startSending(String host, int port, int targetWidth, int targetHeight) {
            Logger.debug(TAG, "enter start photo send");
            PhotoSendService.this.host = host;
            PhotoSendService.this.port = port;
            PhotoSendService.this.sendWidth = targetWidth;
            PhotoSendService.this.sendHeight = targetHeight;
            startSender();
            return 0;
        }

        @Override
        public void registerCallback(PhotoSendServiceCallback cb) {
            callback = cb;
        }

        /**
         * Only forgets the callback; the worker keeps running and later reports are logged as
         * having no callback.
         */
        @Override
        public void stop() {
            callback = null;
        }

        @Override
        public int getState() {
            stopSender();
            return 0;
        }

        @Override
        public int sendPhotoWithFlags(String file, int handle, int sendType, boolean retry,
                boolean compressed, boolean originalSize) {
            // The send settings are kept in service fields rather than passed along, so a later
            // call overwrites them before the worker is handed the next photo.
            photoPath = file;
            PhotoSendService.this.handle = handle;
            photoType = sendType;
            PhotoSendService.this.compressed = compressed;
            PhotoSendService.this.retry = retry;
            sendOriginal = originalSize;
            postSendPhoto();
            return 0;
        }

        @Override
        public int sendPhotoData(String name, byte[] data, int handle, int sendType, boolean retry,
                boolean compressed)
                throws RemoteException {
            sendPhotoBytes(name, data, handle, sendType, compressed);
            return 0;
        }

        @Override
        public int sendChunk(byte[] data, int index, int length) throws RemoteException {
            Logger.debug(TAG, "receive one multi blocks photo: " + index);
            // each block occupies 262144 bytes of the assembled photo
            byte[] target = PhotoSendService.this.photoData;
            // The offset is computed as a long so the bounds check cannot overflow: at index 8192
            // the product is 2^31, which wraps negative as an int. For example, a 600000-byte
            // photo in 3 blocks has its last block at offset 524288 with length 75712, ending
            // exactly at 600000.
            long offset = 262144L * index;
            // Rejects the block if sendPhotoInfo has not allocated a buffer yet, if the index or
            // length is negative, or if the copy would read past data or write past the buffer; in
            // those cases -1 is returned and nothing is copied.
            if (data == null || target == null || index < 0 || length < 0
                    || length > data.length || offset + length > target.length) {
                Logger.warn(TAG, "invalid block: " + index + ", length: " + length);
                return -1;
            }
            System.arraycopy(data, 0, target, (int) offset, length);
            // Sending starts only when the block with the last index arrives, for example index 2
            // when blockCount is 3. It does not check that earlier blocks were received, so blocks
            // must arrive in order.
            if (blockCount == index + 1) {
                sendPhotoBytes(photoPath, photoData, handle, photoType, compressed);
                Logger.debug(TAG, "receive one multi blocks photo");
            }
            return 0;
        }

        @Override
        public void sendPhotoInfo(String fileName, int sendType, int count, int queueId,
                int byteLen, boolean retry, boolean compressed)
                throws RemoteException {
            // Negative sizes are refused before allocating, and the earlier buffer and settings
            // stay in place. A length of zero is accepted and gives an empty buffer.
            if (byteLen < 0 || count < 0) {
                Logger.warn(TAG, "invalid photo info, length: " + byteLen + ", blocks: " + count);
                return;
            }
            PhotoSendService.this.photoPath = fileName;
            photoType = sendType;
            handle = queueId;
            PhotoSendService.this.compressed = compressed;
            // Replaces any buffer from an earlier photo, so blocks still arriving for that photo
            // are copied into the new one.
            photoData = new byte[byteLen];
            blockCount = count;
        }
    }

    /**
     * Carries worker reports onto the looper of the thread that created the service. Codes 1, 2
     * and 3 match notifySendResult, notifyConnStatus and notifyError.
     */
    public class CallbackHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // send result
                    Logger.debug(TAG, "enter handleMessage send result");
                    boolean result = msg.getData().getBoolean("result");
                    int handle = msg.getData().getInt("handle");
                    if (callback != null) {
                        try {
                            callback.onStateChanged(result, handle);
                        } catch (DeadObjectException ex) {
                            Logger.warn(TAG, "mPhotoSendServiceCallback dead:" + ex.toString());
                            callback = null;
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Logger.error(TAG, "photo send service call back not ready");
                    }
                    break;
                case 2: // connection status
                    Logger.debug(TAG, "enter handleMessage set connstatus");
                    boolean status = msg.getData().getBoolean("status");
                    // The connection flag follows the worker's report even when no callback is
                    // registered, so startSender can create a new worker after a reported
                    // disconnect.
                    connected = status;
                    if (callback != null) {
                        try {
                            callback.onEnabled(status);
                        } catch (DeadObjectException ex) {
                            Logger.warn(TAG, "mPhotoSendServiceCallback dead:" + ex.toString());
                            callback = null;
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Logger.error(TAG, "photo send service call back not ready");
                    }
                    break;
                case 3: // error report
                    Logger.debug(TAG, "enter handleMessage for error report");
                    int error = msg.getData().getInt("error");
                    if (callback != null) {
                        try {
                            callback.onProgress(error);
                        } catch (DeadObjectException ex) {
                            Logger.warn(TAG, "mPhotoSendServiceCallback dead:" + ex.toString());
                            callback = null;
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Logger.error(TAG, "photo send service call back not ready");
                    }
                    break;
            }
        }

        /**
         * These notify methods only queue a message, so a thread without a looper, such as the
         * worker, can call them; delivery happens later in handleMessage.
         */
        public void notifyConnStatus(boolean enable) {
            Message msg = obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean("status", enable);
            msg.setData(b);
            msg.what = 2;
            sendMessage(msg);
        }

        public void notifySendResult(boolean success, int handle) {
            Message msg = obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean("result", success);
            b.putInt("handle", handle);
            msg.setData(b);
            msg.what = 1;
            sendMessage(msg);
        }

        public void notifyError(int result) {
            Message msg = obtainMessage();
            Bundle b = new Bundle();
            b.putInt("error", result);
            msg.setData(b);
            msg.what = 3;
            sendMessage(msg);
        }
    }
}
