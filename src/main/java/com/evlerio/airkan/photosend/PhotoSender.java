/*
 * Turns photos, caller-supplied JPEG bytes and the first frame of videos into JPEG data and pushes
 * it through a native socket library, with a HandlerThread doing all decoding and sending. Public
 * calls such as startSending, updateIngHandle and sendData set the static currentHandle and queue
 * a message. SendHandler then runs sendFile or sendJpegBytes, which decode, downscale and re-tag
 * orientation before calling sendBytes, and each long step rechecks isActive so work for an
 * outdated handle is dropped. The thread's own run method only starts the native socket, polls
 * sendState until stopSend sets 1, then stops the socket and reports the disconnect. Native
 * callbacks (onSocketConnected, onError, sendOk) feed connection state and errors back.
 */
package com.evlerio.airkan.photosend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.phone.callback.AirkanClientService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Extends Thread so that start() runs the socket lifetime loop in run, while image work happens on
 * the separate HandlerThread created by initHandler.
 */
public class PhotoSender extends Thread {

    private static String TAG = "PhotoSender";
    /**
     * 0 while running and 1 once stopSend asks run to exit; setState accepts only these two
     * values.
     */
    private int sendState = 0;
    private int sendCount = 0;
    /**
     * Milliseconds between socket-ready polls in sendBytes; run sleeps twice this between stop
     * checks.
     */
    private int pollInterval = 50;
    /**
     * Endpoint read by run and by reconnect attempts in processError; setConfig replaces it.
     */
    private int port = 6089;
    private String host = "10.1.1.103";
    private PhotoSendService.CallbackHandler statusHandler = null;
    /**
     * Target bounds for normal image sends and video frames; image requests with sendLarge use
     * 3840 x 2160 instead.
     */
    private int maxWidth = 1920;
    private int maxHeight = 1080;
    private volatile boolean running = true;
    private SendHandler handler = null;
    private HandlerThread handlerThread = null;
    private AirkanClientService phoneConnection = null;
    private int errorCount = 0;
    private Context context = null;
    /**
     * Details of the latest queued file request, written by startSending and updateIngHandle.
     */
    private volatile short ingHandle = -1;
    private volatile  String ingName = null;
    private volatile byte ingFormat = (byte)0;
    private volatile boolean ingChanged = false;
    private volatile boolean ingSendLarge = false;
    /**
     * Set by onSocketConnected and cleared by stopSend and resetState; sendBytes waits on it
     * before handing data to the native side.
     */
    private volatile boolean socketConnected = false;
    /**
     * Limits reportError to one notification until resetState runs again.
     */
    private volatile boolean errorReported = false;
    /**
     * Counts reconnect attempts in processError; a value above 1 tells onSocketConnected the
     * connection came from a retry.
     */
    private int retryCount = 1;
    /**
     * Handle of the newest request, static so it is shared by all instances; in-flight work
     * compares against it through isActive to cancel itself.
     */
    private static volatile int currentHandle = -1;
    private final static Paint paint = new Paint();
    private final int formatVersion = 3;
    private final int timeoutMs = 1000;

    /**
     * Gate for updateIngHandle: set by startSending, cleared by resetState and during each
     * reconnect attempt.
     */
    private boolean active = false;

    static {
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // The native methods below are bound from this library, so it must be loaded before any of
        // them is called.
        System.loadLibrary("photocli");
    }

    private native int send_image(short handle, byte[] data_result, byte format);

    private native int send_image_b(short handle, byte[] data_result);

    private native int thdstart(byte[] host, int port);

    private native int thdstop();

    private native int readytosend();

    /**
     * resetState also starts the HandlerThread, so messages can be queued as soon as the object
     * exists, even before start() is called.
     */
    public PhotoSender(Context context, PhotoSendService.CallbackHandler handler) {
        Logger.debug(TAG, "enter photoSender3");
        this.context = context;
        this.statusHandler = handler;
        this.resetState();
    }

    /**
     * Returns the sender to an idle, unconnected state and creates a fresh HandlerThread and
     * SendHandler pair.
     */
    private void resetState() {
        sendState = 0;
        sendCount = 0;
        socketConnected = false;
        errorReported = false;
        currentHandle = -1;
        active = false;
        initHandler();
    }

    /**
     * Synchronized setter and getter in one: values other than 0 and 1 leave the state alone, so
     * run calls setState(2) purely to read it.
     */
    synchronized public int setState(int s) {
        if (1 == s || 0 == s) {
            sendState = s;
        }
        return sendState;
    }

    @Override
    public void run() {
        Logger.info(TAG, "to start send thread");
        // Host and port are read once here; later setConfig calls only reach reconnects made by
        // processError.
        int ret = this.thdstart(this.host.getBytes(), this.port);
        // On a negative result the thread ends without sending any disconnect notice.
        if (ret < 0) {
            Logger.error(TAG, "start socket thread failed");
            return;
        }
        // Checks every 100 ms (twice pollInterval), so a stopSend is noticed within about that
        // long.
        while (true) {
            if (1 == this.setState(2)) {
                break;
            }
            try {
                Thread.sleep(this.pollInterval * 2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The native socket is stopped before the disconnect is reported, so listeners hear about
        // it only after the socket is down.
        this.thdstop();
        Logger.info(TAG, "exit flag is set, exit");
        if (statusHandler != null) {
            statusHandler.notifyConnStatus(false);
            Logger.debug(TAG, "send out dis conn status message");
        } else {
            Logger.warn(TAG, "status handler is not available");
        }
    }

    public void stopSend() {
        this.setState(1);
        Logger.debug(TAG, "stop send thread");
        if (handlerThread != null) {
            // quit ends the looper; the interrupt wakes a sleep in sendBytes or processError
            // running on that thread.
            handlerThread.quit();
            Thread t = handlerThread;
            handlerThread = null;
            t.interrupt();
        }
        socketConnected = false;
    }

    /**
     * Drops queued file (10) and data (13) requests while error messages (12) stay queued; a send
     * already running stops only when currentHandle changes.
     */
    public void clearQueue() {
        Logger.debug(TAG, "remove message in queue");
        handler.removeMessages(10);
        handler.removeMessages(13);
    }

    public void initHandler() {
        handlerThread = new HandlerThread("h_Thread");
        handlerThread.start();
        handler = new SendHandler(handlerThread.getLooper());
    }

    private void sendFile(String path, short handle, byte format, boolean changed, boolean sendLarge) {
        Logger.info(TAG, "send file:" + path + "  handle: " + handle + " sendLarge: " + sendLarge);
        dispatchSend(path, handle, format, changed, sendLarge);
    }

    /**
     * Host and port must be set before start() for run to use them; width and height are read at
     * each send.
     */
    public void setConfig(String hostIP, int portNum, int mWidth, int mHeight) {
        host = hostIP;
        port = portNum;
        maxWidth = mWidth;
        maxHeight = mHeight;
    }

    /**
     * Picks the path by format: 1 and 4 are decoded images, 2 is sent as raw file bytes, 3 sends a
     * video's first frame, other values are ignored. Always returns 0, whatever the send calls
     * return.
     */
    private int dispatchSend(String path, short handle, byte format, boolean changed, boolean sendLarge) {
        switch (format) {
            case 1:
            case 4: {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first pass reads only dimensions; the same options object is reused by
                // decodeSampledBitmap for the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                int reqWidth = maxWidth;
                int reqHeight = maxHeight;
                if (sendLarge) {
                    reqWidth = 3840;
                    reqHeight = 2160;
                }

                // the original file is sent when it fits the target size in either orientation
                if ((options.outHeight > reqWidth || options.outWidth > reqHeight)
                        && (options.outHeight > reqHeight || options.outWidth > reqWidth)) {
                    if (sendLarge) {
                        sendJpegFile(handle, format, changed, path, 3840, 2160, options);
                    } else {
                        sendJpegFile(handle, format, changed, path, maxWidth, maxHeight, options);
                    }
                } else {
                    Logger.info(TAG, "send original large file: " + handle);
                    // Bytes go out unchanged, so the file keeps its own EXIF orientation; if
                    // reading fails, sendBytes receives null and gives up.
                    byte[] bytes = readFileBytes(path);
                    sendBytes(handle, bytes, format);
                }
                break;
            }
            case 2: {
                byte[] bytes = readFileBytes(path);
                sendBytes(handle, bytes, format);
                break;
            }
            case 3: {
                sendVideoFirstFrame(path, handle, format);
                break;
            }
            default:
                break;
        }
        return 0;
    }

    /**
     * Reads the whole file into one array sized from File.length; returns null if the file cannot
     * be opened or read.
     */
    private byte[] readFileBytes(String path) {
        byte[] data = null;
        try {
            File file = new File(path);
            InputStream is = new FileInputStream(file);
            int size = (int) file.length();
            data = new byte[size];
            is.read(data);
            is.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            data = null;
        } catch (IOException e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }

    /**
     * Extracts the frame, fits it to maxWidth x maxHeight, compresses it to JPEG at quality 90 and
     * sends it; each stage checks isActive so a newer request cancels it. Bounds for sendLarge
     * play no part here.
     */
    private void sendVideoFirstFrame(String path, short handle, byte format) {
        Bitmap videoBmp = PhotoSender.extractVideoFrame(path);
        if (videoBmp == null) {
            return;
        }
        Logger.debug(TAG, "video frame is pull out");

        if (isActive(handle)) {
            Logger.debug(TAG, "cancel in sendVideoFirstFrame 1");
            return;
        }
        Bitmap bmpout = fitBitmap(videoBmp, maxWidth, maxHeight);
        // fitBitmap can hand back the same bitmap, so the source is recycled only when a new one
        // was made.
        if (bmpout != videoBmp) {
            videoBmp.recycle();
        }

        Logger.debug(TAG, "video frame is resized");
        if (bmpout != null) {
            ByteArrayOutputStream baosjpg = new ByteArrayOutputStream();
            if (isActive(handle)) {
                Logger.debug(TAG, "cancel in sendVideoFirstFrame 2");
                return;
            }
            bmpout.compress(Bitmap.CompressFormat.JPEG, 90, baosjpg);
            byte[] ba = baosjpg.toByteArray();
            Logger.debug(TAG, "video frame is compressed into jpeg");
            bmpout.recycle();
            if (isActive(handle)) {
                Logger.debug(TAG, "cancel in sendVideoFirstFrame 3");
                return;
            }
            sendBytes(handle, ba, format);
            if (isActive(handle)) {
                Logger.debug(TAG, "cancel in sendVideoFirstFrame 4");
                return;
            }
        }
    }

    /**
     * Returns the retriever's default frame, a 1 x 1 ARGB placeholder when it yields none, or null
     * when the source cannot be opened or memory runs out; the retriever is released in every
     * case.
     */
    public static Bitmap extractVideoFrame(String path) {
        Bitmap videoBmp = null;
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
            media.setDataSource(path);
            media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            videoBmp = media.getFrameAtTime();
            if (videoBmp == null) {
                videoBmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
        } catch (Exception e) {
        }
        catch (OutOfMemoryError e) {
        }
        finally {
            try {
                media.release();
            } catch (IOException | RuntimeException ex) {
            }
        }
        return videoBmp;
    }


    /**
     * A bitmap compressed to JPEG carries no EXIF, so this writes the bytes to a temp file in the
     * app files directory, sets the orientation tag with ExifInterface, saves and reads the file
     * back. Without isRawByte, 0 or 360 degrees return the input untouched; any file error returns
     * null.
     */
    private byte[] addExif(int degrees, byte[] jpegBytes, boolean isRawByte) {
        Logger.debug(TAG, "start addExif 1");
        if (isRawByte || (degrees != 0 && degrees != 360)) {
            ExifInterface otoo = null;
            String tmpPath = context.getFilesDir().getAbsolutePath() + "tempexif.jpg";
            File file = new File(tmpPath);
            try {
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
                OutputStream fos = new FileOutputStream(file);
                fos.write(jpegBytes);
                fos.close();

                int rotateDegree = 1;
                otoo = new ExifInterface(tmpPath);
                // Maps degrees to EXIF orientation codes: 90 to 6, 180 to 3, 270 to 8; anything
                // else, including 360, stays 1 (normal).
                switch (degrees) {
                    case 0:
                        rotateDegree = 1;
                        break;
                    case 90:
                        rotateDegree = 6;
                        break;
                    case 180:
                        rotateDegree = 3;
                        break;
                    case 270:
                        rotateDegree = 8;
                        break;
                }
                otoo.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(rotateDegree));
                otoo.saveAttributes();

                InputStream is = new FileInputStream(file);
                jpegBytes = new byte[(int)file.length()];
                is.read(jpegBytes, 0, (int)file.length());
                is.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                jpegBytes = null;
            } catch (IOException e) {
                e.printStackTrace();
                jpegBytes = null;
            }
        }
        return jpegBytes;
    }

    @SuppressLint("NewApi")
    private void sendJpegFile(short handle, byte format, boolean changed, String path, int reqWidth,
                              int reqHeight, BitmapFactory.Options options) {
        Bitmap dstBitmap = null;
        // readOrientation yields only 0, 90, 180 or 270, so the switches below cover each possible
        // value.
        int degrees = readOrientation(path);

        if (isActive(handle)) {
            Logger.debug(TAG, "cancel in sendJPEGFile 1");
            return;
        }
        switch (degrees) {
            case  0 :
            case  180 :
                dstBitmap = decodeSampledBitmap(path, reqWidth, reqHeight, handle, options);
                break;
            case 90:
            case 270:
                // EXIF rotation is applied when the image is shown, not to its pixels, so a 90 or
                // 270 degree image is stored sideways; swapping the bounds makes 1920 x 1080
                // become 1080 x 1920 for the stored pixels.
                dstBitmap = decodeSampledBitmap(path, reqHeight, reqWidth, handle, options);
                break;
        }
        if (dstBitmap == null) {
            return;
        }
        dstBitmap.setHasAlpha(true);

        if (isActive(handle)) {
            Logger.debug(TAG, "cancel in sendJPEGFile 2");
            return;
        }

        switch (degrees) {
            case  0 :
            case  180 :
                // inSampleSize reduces only by whole factors, so the decode can still exceed the
                // bounds; e.g. 4000 x 3000 decoded at sample 2 is 2000 x 1500, then scaled by 0.72
                // to 1440 x 1080.
                if (dstBitmap.getWidth() > reqWidth || dstBitmap.getHeight() > reqHeight) {
                    dstBitmap = scaleDownBitmap(dstBitmap, reqWidth, reqHeight);
                }
                break;
            case 90:
            case 270:
                if (dstBitmap.getWidth() > reqHeight || dstBitmap.getHeight() > reqWidth) {
                    dstBitmap = scaleDownBitmap(dstBitmap, reqHeight, reqWidth);
                }
                break;
        }
        if (dstBitmap == null) {
            return;
        }
        if (isActive(handle)) {
            Logger.debug(TAG, "cancel in sendJPEGFile 5");
            return;
        }


        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (isActive(handle)) {
            Logger.debug(TAG, "cancel in sendJPEGFile 3");
            return;
        }
        dstBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        // The bitmap is recycled right after compression; only the JPEG bytes in baos are used
        // from here on.
        dstBitmap.recycle();

        if (isActive(handle)) {
            Logger.debug(TAG, "cancel in sendJPEGFile 4");
            return;
        }
        byte[] jpegBytes = baos.toByteArray();
        // Puts the original orientation back into the re-encoded JPEG; a null result skips the
        // send.
        byte[] buffer = addExif(degrees, jpegBytes, false);
        Logger.debug(TAG, "start addExif over");
        if (null != buffer) {
            sendBytes(handle, buffer, format);
            if (isActive(handle)) {
                Logger.debug(TAG, "cancel in sendJPEGFile 5");
                return;
            }
        }
    }

    /**
     * True when handle is no longer the newest request, which tells the caller to abandon its
     * work.
     */
    private static boolean isActive(int handle) {
        return handle != currentHandle;
    }

    /**
     * Converts the EXIF orientation tag to degrees; mirrored or missing tags and unreadable files
     * all give 0.
     */
    private int readOrientation(String path) {
        int orientation = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                default:
                    orientation = 0;
                    break;
            }
            Logger.debug(TAG, "image orientation by degree: " + orientation);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return orientation;
    }

    /**
     * For caller-supplied JPEG bytes: the orientation read from path is always written into the
     * data because isRawByte is true, so even 0 degrees becomes tag value 1. Returns 1 if
     * cancelled, otherwise 0 whatever sendBytes returned.
     */
    private int sendJpegBytes(String path, short handle, byte[] data, byte format) {

        int degrees = readOrientation(path);

        if (isActive(handle)) {
            Logger.debug(TAG, "cancel in sendJPEGFile 1");
            return 1;
        }
        byte[] jpegBytes = data;
        byte[] buffer = addExif(degrees, jpegBytes, true);

        if (isActive(handle)) {
            Logger.debug(TAG, "cancel in sendJPEGFile 1");
            return 1;
        }
        sendBytes(handle, buffer, format);
        return 0;
    }

    /**
     * Returns -1 for null data, cancellation, timeout or a negative native result, and 0 once
     * send_image accepted the data.
     */
    private int sendBytes(short handle, byte[] data, byte format) {
        // wait for the data socket; give up after 60 polls or when the handle is no longer current
        int i = 0;

        if (null != data) {
            // At most 59 sleeps of pollInterval, about 2.95 s with the 50 ms default, because i
            // reaches 60 on the 60th check.
            while (!socketConnected) {
                i++;
                if (i >= 60 || isActive(handle)) {
                    Logger.warn(TAG, "cancel sending in send_file, handle = " + handle + " data connected? i = " + i);
                    return -1;
                }
                try {
                    Thread.sleep(pollInterval);
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                }
            }


            // Rechecked after the wait, since a newer request may have arrived while polling.
            if (isActive(handle)) {
                Logger.debug(TAG, "cancel in send_file");
                return -1;
            }
            int ret = this.send_image(handle, data, format);

            Logger.warn(TAG, "send file return. format: " + format);
            if (ret < 0) {
                Logger.error(TAG, "send error");
                return -1;
            }
            Logger.debug(TAG, "send out,pkt length:" + data.length);
        } else {
            Logger.warn(TAG, "sending empty file, return.");
            return -1;
        }
        return 0;
    }

    /**
     * Scales uniformly by the smaller ratio so the whole image fits inside the bounds with its
     * aspect ratio kept; sendJpegFile calls it only when a bound is exceeded, so the ratio used is
     * below 1.
     */
    private Bitmap scaleDownBitmap(Bitmap input, int reqWidth, int reqHeight) {
        if (null == input) {
            return null;
        }
        int ow, oh;
        ow = input.getWidth();
        oh = input.getHeight();
        float w1 = (float) reqWidth / ow;
        float h1 = (float) reqHeight / oh;
        float scale = (w1 < h1) ? w1 : h1;
        Logger.debug(TAG, "scale in bmpResize3: " + scale);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(input, 0, 0, ow, oh, matrix, true);
    }

    /**
     * A frame smaller than the bounds on both sides is enlarged to fit inside them; otherwise the
     * larger ratio is used, so the frame covers the bounds and may overflow one side. E.g. 1280 x
     * 720 into 1920 x 1080 gives 1.5 and 1920 x 1080; 3840 x 1600 gives max(0.5, 0.675) and 2592 x
     * 1080.
     */
    private Bitmap fitBitmap(Bitmap input, int reqWidth, int reqHeight) {
        if (null == input) {
            return null;
        }
        int ow, oh;
        ow = input.getWidth();
        oh = input.getHeight();
        float w1 = (float) reqWidth / ow;
        float h1 = (float) reqHeight / oh;
        float scale;
        if (ow < reqWidth && oh < reqHeight) {
            scale = (w1 < h1) ? w1 : h1;
        } else {
            scale = (w1 > h1) ? w1 : h1;
        }
        Logger.debug(TAG, "scale: " + scale);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(input, 0, 0, ow, oh, matrix, true);
    }

    /**
     * Expects options already filled by a bounds-only decode; returns null when cancelled before
     * decoding or when BitmapFactory cannot decode the file.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight, int handle, BitmapFactory.Options options) {
        // Calculate inSampleSize
        options.inSampleSize = PhotoSender.calculateInSampleSize(options, reqWidth, reqHeight);
        Logger.debug("PhotoSender", "inSampleSize: " + options.inSampleSize);
        Bitmap dstBitmap;
        Bitmap dstBitmap2 = null;
        if (isActive(handle)) {
            Logger.debug(TAG, "cancel in decodeSampledBitmapFromResource");
            return dstBitmap2;
        }
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inScaled = false;
        options.inDither = false;

        dstBitmap = BitmapFactory.decodeFile(path, options);
        return dstBitmap;
    }

    /**
     * Takes a whole divisor from the tighter of the two ratios, truncated down so the decode is
     * not smaller than the bounds need. E.g. 4000 x 3000 into 1920 x 1080: w1 is 0.48, h1 is 0.36,
     * 1/0.36 is 2.78, giving 2. Images under both bounds keep 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        float w1 = (float) reqWidth / width;
        float h1 = (float) reqHeight / height;

        if (height >= reqHeight || width >= reqWidth) {
            float scale2;
            if (w1 > h1) {
                scale2 = 1 / h1;
            } else {
                scale2 = 1 / w1;
            }
            inSampleSize = (int) scale2;
            if (inSampleSize == 0) {
                inSampleSize = 1;
            }
        }

        return inSampleSize;
    }

    /**
     * Queues a follow-up file only while active, without clearing earlier queued requests; the new
     * currentHandle makes work for an older handle stop at its next isActive check.
     */
    public void updateIngHandle(String name, short handle, byte format, boolean changed, boolean sendLarge) {
        if (active) {
            currentHandle = handle;
            handler.sendFileMessage(name, handle, format, changed, sendLarge);
            ingName = name;
            ingHandle = handle;
            ingFormat = format;
            ingChanged = changed;
            ingSendLarge = sendLarge;
            Logger.debug(TAG, "new ingHandle: " + ingHandle);
        }
    }

    /**
     * Starts a new session: marks active, drops queued file and data requests, then sets
     * currentHandle before queueing so the handler sees this request as current.
     */
    public void startSending(String name, short handle, byte format, boolean changed, boolean sendLarge) {
        active = true;
        handler.removeMessages(10);
        handler.removeMessages(13);
        currentHandle = handle;
        handler.sendFileMessage(name, handle, format, changed, sendLarge);
        ingName = name;
        ingHandle = handle;
        ingFormat = format;
        ingChanged = changed;
        ingSendLarge = sendLarge;
        Logger.debug(TAG, "new ingHandle: " + ingHandle);
    }

    /**
     * Queues caller-supplied JPEG bytes whether or not active is set and without clearing the
     * queue; changed is not forwarded.
     */
    public void sendData(String name,byte[] data, short handle, byte format, boolean changed) {
        currentHandle = handle;
        handler.sendDataMessage(name,data, handle, format);
    }

    /**
     * Runs on the HandlerThread looper, so decoding, sending and error recovery happen one at a
     * time; message 10 is a file send, 12 an error, 13 a data send, and 11 is ignored.
     */
    public class SendHandler extends Handler {
        public SendHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.debug(TAG, "enter handleMessage, thread id: " + Thread.currentThread().getId());
            switch (msg.what) {
                case 10:
                    sendFile(msg.getData().getString("name"), msg.getData().getShort("handle"), msg.getData().getByte("format"), msg.getData().getBoolean("changed"), msg.getData().getBoolean("sendlarge"));
                    break;
                case 11:
                    break;
                case 12:
                    processError(msg.getData().getInt("error"));
                    break;
                case 13:
                    sendJpegBytes(msg.getData().getString("name"), msg.getData().getShort("handle"), msg.getData().getByteArray("data") , msg.getData().getByte("format"));
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        public void sendFileMessage(String name, short handle, byte format, boolean changed, boolean sendLarge) {
            Message msg = obtainMessage();
            Bundle b = new Bundle();
            b.putString("name", name);
            b.putShort("handle", handle);
            b.putByte("format", format);
            b.putBoolean("changed", changed);
            b.putBoolean("sendlarge", sendLarge);
            msg.setData(b);
            msg.what = 10;
            sendMessage(msg);
        }

        /**
         * Error messages queue behind pending sends and are handled in order on the same thread.
         */
        public void sendErrorMessage(int error) {
            Message msg = obtainMessage();
            Bundle b = new Bundle();
            b.putInt("error", error);
            msg.setData(b);
            msg.what = 12;
            sendMessage(msg);
        }

        public void sendDataMessage(String name, byte[] data, short handle, byte format) {
            Message msg = obtainMessage();
            Bundle b = new Bundle();
            b.putShort("handle", handle);
            b.putByte("format", format);
            b.putByteArray("data", data);
            b.putString("name", name);
            msg.setData(b);
            msg.what = 13;
            sendMessage(msg);
        }

    }

    /**
     * Errors -1 to -6 and -10 trigger reconnects at retryCount 1, 2 and 3: each stops the native
     * socket, clears queued sends and active, waits 1 s on the handler thread, then calls
     * thdstart, and a successful restart returns without reporting. A fourth error before
     * onSocketConnected resets the count, a failed restart or an interrupted wait reports the
     * error. -9 falls through to -11 and is reported directly; other codes are ignored.
     */
    private void processError(int erron) {
        Logger.warn(TAG, "in errorProcess, erron: " + erron);
        switch(erron) {
            case -3:
            case -2:
            case -1:
            case -4:
            case -5:
            case -6:
            case -10: {
                if (statusHandler != null) {
                    if (retryCount <=3) {
                        Logger.info(TAG, "stop send thread in retry: " + retryCount);
                        retryCount++;
                        thdstop();
                        handler.removeMessages(10);
                        handler.removeMessages(13);
                        // With active cleared, updateIngHandle ignores requests until startSending
                        // runs again.
                        active = false;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            reportError(erron);
                            break;
                        }
                        Logger.info(TAG, "to start send thread in retry");
                        int ret = thdstart(host.getBytes(), port);
                        if (ret < 0) {
                            Logger.error(TAG, "start socket thread failed in retry");
                        } else {
                            break;
                        }
                    }
                    reportError(erron);
                } else {
                    Logger.warn(TAG, "status handler is not available");
                }
                break;
            }
            case -9: {
            }
            case -11: {
                if (statusHandler != null) {
                    reportError(erron);
                } else {
                    Logger.warn(TAG, "status handler is not available");
                }
                break;
            }
        }
    }

    /**
     * Forwards only the first error; errorReported is cleared only by resetState, so later errors
     * on this instance are not passed on. Callers check statusHandler for null first.
     */
    private void reportError(int erron) {
        if(!errorReported){
            statusHandler.notifyError(erron);
            errorReported = true;
            Logger.debug(TAG, "report error");
        }
    }

    /**
     * A status of 1 reports success for handle; any other status is queued as error -11, which
     * processError reports once.
     */
    public void sendOk(short handle, short status) {
        if (1 == status) {
            Logger.debug(TAG, "in sendOk for handle: " + handle);
            if (statusHandler != null) {
                statusHandler.notifySendResult(true, handle);
            } else {
                Logger.warn(TAG, "status handler is not available");
            }
        } else {
            Logger.warn(TAG, "photo sendOk is failure");
            handler.sendErrorMessage(-11);
        }
    }

    /**
     * Passing the code to the handler thread makes processError run there, in order with queued
     * sends.
     */
    public void onError(int erron) {
        Logger.debug(TAG, "in onError: " + erron);
        handler.sendErrorMessage(erron);
    }


    /**
     * After a reconnect made by processError, reports -12 and resets retryCount to 1; only a
     * connection with retryCount 1 sets socketConnected, releasing any sendBytes wait, and reports
     * the connected status.
     */
    public void onSocketConnected() {
        if (retryCount > 1) {
            Logger.debug(TAG, "socket connected in retry: " + retryCount);
            statusHandler.notifyError(-12);
            retryCount = 1;
        } else {
            socketConnected = true;
            if (statusHandler != null) {
                statusHandler.notifyConnStatus(true);
                Logger.debug(TAG, "onSocketConnected to set connect status");
            } else {
                Logger.warn(TAG, "status handler is not available");
            }
        }

    }
}
