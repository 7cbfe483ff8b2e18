/*
 * Shows local photos on a remote screen over two links: a control link through the device
 * manager's client service, which authenticates, shows photos by handle and runs slide shows, and
 * a data link through a bound photo send service, which carries the image bytes. connect starts
 * both links. The binder callbacks set controlLinkReady and dataLinkReady, and once both are up,
 * connected is set and any queued photo is shown. Each photo has a handle, its fileList position
 * plus handleBase. showPhoto sends the current photo and then prefetches its neighbours, asking
 * the remote which handles it already holds, either by photo query or by a JSON handle map.
 */
package com.evlerio.airkan.phone.photo;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.ExifInterface;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.evlerio.util.CloudCrypto;
import com.evlerio.airkan.common.AirkanException;
import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.aidl.photo.ParcelOfferData;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoQueryData;
import com.evlerio.airkan.common.aidl.photo.ParcelSliderType;
import com.evlerio.airkan.phone.callback.AirkanClientService;
import com.evlerio.airkan.phone.callback.PhotoServiceCallback;
import com.evlerio.airkan.photosend.aidl.PhotoSendService;
import com.evlerio.airkan.photosend.aidl.PhotoSendServiceCallback;
import com.evlerio.airkan.sendout.PhotoFormatUtil;
import com.evlerio.airkan.sendout.SendoutFileInfo;
import com.evlerio.remotecontroller.phone.util.DeviceHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends AuthenticationManager and uses its requestAuthentication, setAuthState, authenticated,
 * deviceManager and handler. The link flags are volatile because callback objects and public calls
 * both write them.
 */
@SuppressWarnings("PointlessBooleanExpression")
public class PhotoManager extends AuthenticationManager {
    private String logTag = "PhotoManager";

    /**
     * Receives connection states, errors, slider types and received images, and supplies cached
     * photo bytes. Most call sites dereference it directly, so it is expected to be non-null.
     */
    private PhotoSendListener listener2;

    /**
     * Used only to delay setting slideReady by 200 ms after the first send result.
     */
    private Handler handler3 = new Handler();

    /**
     * Target size passed to readPhotoBytes and onPhotoData. It stays 1920 by 1080; the width and
     * height given to connect go to startSending instead.
     */
    private int screenWidth = 1920;

    private int screenHeight = 1080;

    private String assistantIp = "10.1.1.104";

    /**
     * Remote photo service version, 1000 until onOffer replaces it. From 1009 the prefetch range
     * widens and a rotation triggers a large send. Above 1010, availability checks use
     * buildHandleMap instead of queryPhoto.
     */
    private int protocolVersion = 1000;

    /**
     * Port passed to startSending in sendAssistantInfo.
     */
    private int assistantPort = 6089;

    /**
     * True only while both links are up. It is written by both callback objects and read by public
     * calls.
     */
    private volatile boolean connected = false;

    /**
     * Data link state, set from the photo send service's onEnabled and cleared by releaseDataLink
     * when the probe fails.
     */
    private volatile boolean dataLinkReady = false;

    /**
     * Control link state, set by a successful authentication result and cleared by
     * unregisterCallback.
     */
    private volatile boolean controlLinkReady = false;

    private ArrayList<ParcelSliderType> sliderTypes = null;

    /**
     * Known photos in handle order. Each entry's type field holds its position, so a remote handle
     * is type plus handleBase. Most methods lock this list's monitor before reading or changing
     * it.
     */
    private ArrayList<SendoutFileInfo> fileList = new ArrayList<SendoutFileInfo>();

    /**
     * After showPhoto runs, this holds a remote handle (position plus handleBase), not a list
     * position.
     */
    private int currentIndex = 0;

    /**
     * While true, send results are routed to the pull queue instead of the prefetch queue.
     */
    private boolean slideShowing = false;

    /**
     * Step in milliseconds for the link wait loops (up to 30 steps, about 3 s) and for short
     * pauses.
     */
    private int pollInterval = 100;

    DeviceCloseListener deviceCloseListener = new DeviceCloseListener();

    /**
     * Milliseconds before ConnectTimeoutTask fires unless setConnStatus2(true) cancels it first.
     */
    private int connectTimeout = 10000;

    /**
     * Milliseconds before OfferTimeoutTask fires unless onOffer cancels it first.
     */
    private int offerTimeout = 10000;

    /**
     * Handle whose bytes are currently being sent, or -1. The send helpers skip a handle equal to
     * it, so a repeated request does not send twice. postSendResult resets it outside slide shows.
     */
    private volatile int sendingHandle = -1;

    /**
     * Handle from the last send result. It is -1 after a -2 result or after an onMessage code 4.
     * handleShownImageNotExist uses it to tell a just-finished send from a photo the remote lacks.
     */
    private volatile int lastSentHandle = -1;

    /**
     * Exclusive loop bound in fillBufferHandles. A bound of 3 buffers 2 photos on each side; 26
     * (protocol 1009 and up) buffers 25 on each side.
     */
    private static int bufferRangeOld = 3;

    private static int bufferRangeNew = 26;

    /**
     * Session id taken from controlCallback.onProgress and passed with most client service calls.
     */
    private static int sessionHandle = 0;

    /**
     * Handle the remote was asked to show through configureStream. It is -1 when the photo went
     * out via sendFirstPhoto or while prefetching after a show reply. Public and static.
     */
    public static volatile int currentHandle = -1;

    /**
     * Handles still to prefetch, head first. It is emptied on a new show, on a pull request and on
     * a switch to video.
     */
    public static ArrayList<Integer> bufferHandles = new ArrayList<>();

    /**
     * Files the remote pulled during a slide show. They are sent one at a time from the head, and
     * each is removed once its send result arrives.
     */
    public static ArrayList<SendoutFileInfo> pullFiles = new ArrayList<>();

    /**
     * Path requested while disconnected; setConnStatus2 posts showPhoto for it once connected.
     */
    private volatile String pendingPhotoPath = null;

    private PhotoSendService photoSendService = null;

    /**
     * bindPhotoSendService binds only while this is false. It is set by onServiceConnected and by
     * connect.
     */
    private boolean photoSendBound = false;

    private Context appContext = null;

    /**
     * Set by releaseToApp(true). While set, control onProgress only records the session handle,
     * and the next connect reports onError(1) instead of reconnecting.
     */
    private boolean switchingToVideo = false;

    /**
     * Marks a release started here, so the disconnect status that follows is not reported as an
     * error. setConnStatus2 clears it.
     */
    private volatile boolean releaseFromLoc = false;

    /**
     * True from a connect that names a file until that first photo is sent. While true, showPhoto
     * sends even before connected.
     */
    private boolean firstSend = true;
    private boolean newConnection = false;

    private DeviceManager deviceManager2 = null;
    /**
     * File named in connect. sendAssistantInfo shows it right after requesting the data link.
     */
    private String pendingName = null;

    /**
     * Set after requestAuthentication. Only the next control onProgress is taken as the
     * authentication result.
     */
    private boolean awaitingAuth = false;

    private Timer connectTimer;
    private ConnectTimeoutTask connectTask;
    private Timer offerTimer;
    private OfferTimeoutTask offerTask;

    /**
     * Makes postPhotoRequest and the offer timer run once per connect, although both callbacks can
     * reach the connected state.
     */
    private volatile boolean timersStarted = false;

    /**
     * Reassembly buffer for an image arriving in 256 KiB chunks. onPhotoUpdated sizes it and
     * onChunkReceived fills it.
     */
    private byte[] multiBlockData = null;
    private int expectedBlocks = 0;
    private String multiBlockName = null;

    /**
     * Bases that addFiles swaps between when a new list replaces the old one, so handles of
     * consecutive lists start at 0 or at 30000 and do not collide. Handles are cast to short, so
     * base plus position must stay below 32768.
     */
    private static int handleBaseA = 0;
    private static int handleBaseB = 30000;

    /**
     * Base added to a list position to form the handle sent to the remote, and subtracted when a
     * handle comes back.
     */
    private int handleBase = handleBaseA;

    /**
     * Last transform sent by syncRemoteView. showPhoto zeroes it, and it is used to drop changes
     * below the thresholds.
     */
    private float viewX = 0.0f;
    private float viewY = 0.0f;

    private float viewZoom = 0.0f;
    private float viewRotation = 0.0f;
    private float viewPanX = 0.0f;
    private float viewPanY = 0.0f;

    /**
     * lastAngle is the last angle synced. syncAngle is the first angle after showPhoto and serves
     * as the baseline for spotting a rotation.
     */
    private float lastAngle = 0.0f;
    private float syncAngle = 0.0f;
    private static float minMoveDelta = 0.1f;
    private static float maxMoveDelta = 100.0f;

    /**
     * Becomes true 200 ms after the first send result; setSlideShow refuses to start a show before
     * then.
     */
    private boolean slideReady = false;

    /**
     * Limits the large-photo request in syncRemoteView to once per shown photo.
     */
    private boolean rotationNotified = false;

    /**
     * Path named by connect, or the first file of a new list. addFiles checks whether it is still
     * in the list to detect a new list.
     */
    private String lastName = "";

    /**
     * Registers controlCallback at once and hooks device close to unbinding the photo send
     * service. The photo send service is not bound here; resetState binds it, and
     * onServiceConnected registers photoSendCallback.
     */
    @SuppressWarnings("UnusedDeclaration")
    public PhotoManager(Context appct, String deviceId, DeviceManager deviceManager, PhotoSendListener listener) {
        super(deviceId, deviceManager);
        Logger.setLevel(4);
        this.listener2 = listener;
        registerCallback();

        if (deviceManager != null) {
            deviceManager.setSecondaryCloseCallback(deviceCloseListener);
            deviceManager2 = deviceManager;
        }

        connected = false;
        controlLinkReady = false;
        dataLinkReady = false;
        firstSend = true;
        awaitingAuth = false;

        appContext = appct.getApplicationContext();

        expectedBlocks = 0;
        multiBlockData = null;
        multiBlockName = null;
    }

    /**
     * Starts a photo session; an empty or null IP is ignored. After releaseToApp(true), it only
     * clears the video flag and reports onError(1). Otherwise it resets per-connection state and
     * runs connectLink. A non-null fileName makes that photo go out through the first-send path.
     * Failures in connectLink are printed, not rethrown.
     */
    @SuppressWarnings("UnusedDeclaration")
    @SuppressLint("NewApi")
    public void connect(String enteredIp, int code, int width, int height, int quality, String fileName) throws AirkanException {
        Logger.info(logTag, "New connect coming, mIsConnected: " + connected);

        if ((enteredIp == null) || (enteredIp.isEmpty())) {
            Logger.error(logTag, "invalide ip connect, stop!");
            return;
        }

        pendingName = fileName;
        lastName = fileName;

        slideReady = false;
        if (switchingToVideo) {
            switchingToVideo = false;
            listener2.onError(1);
        } else {
            if (fileName != null) {
                firstSend = true;
            } else {
                firstSend = false;
            }

            pendingPhotoPath = null;
            newConnection = true;
            releaseFromLoc = false;

            lastSentHandle = -1;

            // Lets the next connected state post the photo request and start the offer timer.
            timersStarted = false;
            photoSendBound = true;
            // Takes effect only if the service is already bound; otherwise onServiceConnected
            // registers the callback.
            registerPhotoSendCallback();

            try {
                connectLink(enteredIp, code, width, height, quality);
            } catch (AirkanException ee) {
                ee.printStackTrace();
            }
        }

    }

    /**
     * Binds the photo send service; onServiceConnected then stores it and registers
     * photoSendCallback.
     */
    public void resetState() {
        bindPhotoSendService();
    }

    public void stopPhotoSendService( ) {
        unbindPhotoSendService();
    }

    // starts or stops the remote slide show
    public int setSlideShow(boolean status, int type) {
        if (status) {
            Logger.error(logTag, "call to slide show");
        }

        int ret = 0;
        // Stopping is always accepted; starting needs slideReady, otherwise the result is -1. By
        // the XOR test, a stop acts only while a show runs, while a start is posted every time, so
        // the type can change. Nothing reaches the remote unless authenticated.
        if (slideReady || (!status)) {
            if ((slideShowing ^ status) || status) {
                slideShowing = status;

                if (authenticated) {
                    postSlideShow(type);
                }
            }
        } else {
            Logger.error(logTag, "can't slide yet");
            ret = -1;
        }

        return ret;
    }

    /**
     * Appends existing, supported files. Handles continue from the current list size, and a
     * skipped file uses no handle: a list of 4 plus [a, missing, b] gives a handle 4 and b handle
     * 5. If lastName is not in the list, the call counts as a new list: lastName becomes the first
     * path and handleBase swaps. Returns 0.
     */
    @SuppressWarnings("UnusedDeclaration")
    public int addFiles(ArrayList<String> fileList2) {
        int subret = 0;
        int nums = fileList2.size();

        synchronized (fileList) {
            short startHandle = (short) 0;
            if (fileList.size() > 0) {
                startHandle = (short) fileList.size();
            }

            for (int i = 0; i < nums; i++) {
                SendoutFileInfo newFileInfo = createFileInfo(fileList2.get(i), startHandle);
                if (null != newFileInfo) {
                    startHandle++;
                    fileList.add(newFileInfo);
                }
            }
        }

        if ((lastName == null) || (hasFile(lastName) == false)) {
            if (fileList.size() > 0) {
                lastName = fileList.get(0).path;
            }

            if (handleBase == handleBaseA) {
                handleBase = handleBaseB;
            } else {
                handleBase = handleBaseA;
            }
        }

        return subret;
    }

    /**
     * Returns 0 once a send or show is issued and -1 when queued until connected. Returns -2 for a
     * missing or unsupported file, and -3 for a null path, since new File throws
     * NullPointerException. It resets the view transform and converts the path to a handle. When
     * the photo was edited, it tells the remote to drop that handle before showing.
     */
    @SuppressWarnings("UnusedDeclaration")
    public int showPhoto(String filePath, boolean isPhotoEditChanged) {
        int ret = 0;

        Logger.info(logTag, "enter showPhoto: " + filePath);

        try {
            File testFile = new File(filePath);

            if (testFile.exists() == false) {
                ret = -2;
                Logger.debug(logTag, "in showPhoto, file not exist :" + filePath);
                return ret;
            }
        } catch (NullPointerException ee) {
            Logger.error(logTag, " show photo file name is null");
            ee.printStackTrace();
            ret = -3;
            return ret;
        }

        viewX = 0.0f;
        viewY = 0.0f;
        viewZoom = 0.0f;
        viewRotation = 0.0f;
        viewPanX = 0.0f;
        viewPanY = 0.0f;

        lastAngle = 0.0f;
        syncAngle = 0.0f;

        rotationNotified = false;

        switchingToVideo = false;
        // Before the first send the photo goes out even while disconnected; later calls queue the
        // path until the link is up.
        if (!connected && !firstSend) {
            Logger.debug(logTag, "in showPhoto, data link not connected");
            pendingPhotoPath = filePath;
            ret = -1;
            return ret;
        } else {
            Logger.debug(logTag, "in showPhoto, show file: " + filePath);
        }

        pendingPhotoPath = null;

        currentIndex = findOrAddFile(filePath);
        if (currentIndex < 0) {
            ret = -2;
            Logger.info(logTag, "Not find file in list");
            return ret;
        } else {
            // Example: position 2 with handleBase 30000 gives handle 30002.
            currentIndex += handleBase;
        }

        if (isPhotoEditChanged) {
            postPhotoDelete(currentIndex);
        }

        Logger.debug(logTag, "in showPhoto, index = " + currentIndex);
        postShowPhoto();

        return ret;
    }

    @SuppressWarnings("UnusedDeclaration")
    public int clearFileList() {
        // Forgets all handles and sends setEnabled(true, 0) to stop the remote show. Returns 0.
        slideShowing = false;

        synchronized (fileList) {
            fileList.clear();
        }

        postStopSlideShow();

        return 0;
    }

    /**
     * With toVideo, the links stay up and only pending prefetches are dropped. Otherwise it
     * returns 1 when both links are already down. If not, it marks the release as local and
     * forgets the file list. It then probes the data link, issues the remote release call and
     * stops the client service, which clears controlLinkReady.
     */
    @SuppressWarnings("UnusedDeclaration")
    public int releaseToApp(boolean toVideo) {
        int ret = 0;
        Logger.info(logTag, "Release from APP");

        switchingToVideo = toVideo;
        if (switchingToVideo) {
            Logger.info(logTag, "switch 2 video");
            if (bufferHandles.size() > 0) {
                synchronized (bufferHandles) {
                    Logger.info(logTag, "skip buffered photo sending");
                    bufferHandles.clear();
                }
            }
        } else {
            slideReady = false;

            if (!controlLinkReady && !dataLinkReady) {
                Logger.info(logTag, "already released");

                ret = 1;
            } else {
                releaseFromLoc = true;


                synchronized (fileList) {
                    fileList.clear();
                }

                releaseDataLink();

                Logger.debug(logTag, "to close");
                releaseRemote();
                unregisterCallback();
            }
        }

        return ret;
    }

    /**
     * Builds the list entry for a path, or returns null when the file is missing or no
     * PhotoFormatUtil check matches. type holds the position, size the last-modified time, version
     * the EXIF orientation and mode the format code. ready starts false and later marks a changed
     * file.
     */
    private SendoutFileInfo createFileInfo(String fnparam, short handleparam) {
        SendoutFileInfo paraobj = null;

        File fileObj = new File(fnparam);

        if (fileObj.exists() == false) {
            return paraobj;
        }

        paraobj = new SendoutFileInfo();
        paraobj.path = fnparam;
        paraobj.type = handleparam;
        paraobj.size = fileObj.lastModified();
        paraobj.ready = false;

        try {
            ExifInterface exif = new ExifInterface(fnparam);

            // A missing orientation tag gives null, and parseInt rejects null with
            // NumberFormatException, so version keeps its default.
            String retstr = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            paraobj.version = Integer.parseInt(retstr);
        } catch (IOException | NumberFormatException er) {
            er.printStackTrace();
        }

        if (PhotoFormatUtil.isFormat4(fnparam)) {
            paraobj.mode = 4;
        } else if (PhotoFormatUtil.isFormat3(fnparam)) {
            paraobj.mode = 3;
        } else if (PhotoFormatUtil.isFormat1(fnparam)) {
            paraobj.mode = 1;
            // Mode 2 requires both the format 1 and format 2 checks; format 1 alone gives mode 1.
            if (PhotoFormatUtil.isFormat2(fnparam)) {
                paraobj.mode = 2;
            }
        } else {
            paraobj = null;
        }

        return paraobj;
    }

    /**
     * Mirrors the local view transform on the remote, only while connected. From protocol 1009,
     * the first rotation of a photo sent via the first-send path asks once for the full-size
     * image. Values are truncated to int before setLayerParams, so 12.7 becomes 12.
     */
    public void syncRemoteView(float x, float y, float scale, float rotate, float panx, float pany, float angle) {
        if (connected) {
            if (fileList.size() <= 0 || currentIndex - handleBase > fileList.size()) {
                Logger.warn(logTag, "invalid operation, index: " + currentIndex + " listsize: " + fileList.size());
                return;
            }

            // Drops input where scale, rotation and pan are all under 1 and the angle is
            // essentially zero.
            if (Math.abs(scale) < 1.0f && Math.abs(rotate) < 1.0f && Math.abs(panx) < 1.0f && Math.abs(pany) < 1.0f && Math.abs(angle) < 0.0001) {
                return;
            }

            // Example: viewZoom 2.0 against scale 2.3 differs by 0.3, under 0.5. If every other
            // value is also within its limit, the call is ignored.
            if (Math.abs(viewX - x) < 0.5 && Math.abs(viewY - y) < 0.5 && Math.abs(lastAngle - angle) < 0.1 && Math.abs(viewZoom - scale) < 0.5 && Math.abs(viewRotation - rotate) < 0.5 && Math.abs(viewPanX - panx) < 0.5 && Math.abs(viewPanY - pany) < 0.5) {
                return; //change too small, ignore
            }

            // showPhoto zeroes lastAngle, so the first angle seen for a new photo becomes the
            // baseline.
            if (lastAngle == 0) {
                syncAngle = angle;
            }
            viewX = x;
            viewY = y;
            viewZoom = scale;
            viewRotation = rotate;
            viewPanX = panx;
            viewPanY = pany;
            lastAngle = angle;

            // currentHandle -1 means the photo came through the first-send path. Versions up to
            // 1010 send the large image at once; later versions first ask through the handle map
            // whether the remote has it.
            if (protocolVersion >= 1009 && !rotationNotified && currentHandle == -1 && Math.abs(syncAngle - angle) > 0.01) {
                rotationNotified = true;
                if (protocolVersion <= 1010) {
                    sendLargePhoto(currentIndex);
                } else {
                    buildHandleMap(currentIndex, true);
                }
            }

            try {
                AirkanClientService tmpService = deviceManager.getClientService();
                if (tmpService != null) {
                    // Layer params are sent only when the current handle was not shown through
                    // configureStream.
                    if (currentIndex != currentHandle) { // sync view by send reset layer param
                        int[] rotations = {(int) viewX, (int) viewY, (int) viewZoom, (int) viewRotation, (int) viewPanX, (int) viewPanY};
                        int ret = tmpService.setLayerParams(sessionHandle, currentIndex, rotations, angle);
                        if (ret == 0) {
                            Logger.debug(logTag, "Sync remote view by reset success");
                        } else {
                            Logger.debug(logTag, "Sync remote view by reset failed!");
                        }
                    }
                } else {
                    Logger.error(logTag, "Service not bounded.");
                }
            } catch (Exception e) {
                Logger.error(logTag, "SyncRemoteViewByReset error: " + e.toString());
            }
        }
    }

    /**
     * Installs controlCallback on the client service. It runs from the constructor and again from
     * connectLink. Errors are only logged.
     */
    void registerCallback() {
        try {
            Logger.debug(logTag, "registerCallback");
            AirkanClientService tmpService = deviceManager.getClientService();
            if (tmpService != null) {
                tmpService.setProgressCallback(controlCallback);
                Logger.debug(logTag, "register callback done.");
            } else {
                Logger.error(logTag, "Service not bounded.");
            }
        } catch (Exception ex) {
            Logger.error(logTag, "register callback error. " + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Stops the client service. The control link is marked down even if the stop call failed.
     */
    private void unregisterCallback() {
        try {
            Logger.debug(logTag, "removeCallback");
            AirkanClientService tmpService = deviceManager.getClientService();
            if (tmpService != null) {
                tmpService.stop();
                Logger.debug(logTag, "remove callback done.");
            } else {
                Logger.error(logTag, "Service not bounded.");
            }
        } catch (Exception ex) {
            Logger.error(logTag, "Remove callback error. " + ex.toString());
            ex.printStackTrace();
        }
        controlLinkReady = false;
    }

    /**
     * Registers photoSendCallback only if the service reference is set. Binding completes later
     * through onServiceConnected, which calls this again.
     */
    void registerPhotoSendCallback() {
        try {
            Logger.debug(logTag, "registerPhotoSendServiceCallback");
            if (photoSendService != null) {
                photoSendService.registerCallback(photoSendCallback);
                Logger.debug(logTag, "register photo send callback done.");
            } else {
                Logger.error(logTag, "Service not bounded.");
            }
        } catch (Exception ex) {
            Logger.error(logTag, "register photo send callback error. " + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Calls stop on the photo send service; a failure is logged.
     */
    private void removePhotoSendCallback() {
        try {
            Logger.debug(logTag, "removePhotoSendServiceCallback");
            if (photoSendService != null) {
                photoSendService.stop();
                Logger.debug(logTag, "remove photo send callback done.");
            } else {
                Logger.error(logTag, "Service not bounded.");
            }
        } catch (Exception ex) {
            Logger.error(logTag, "Remove callback error. " + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Binds with BIND_AUTO_CREATE only when not marked bound; photoSendConnection then stores the
     * service reference.
     */
    private void bindPhotoSendService() {
        Logger.debug(logTag, "enter bindPhotoSendService");

        if (false == photoSendBound) {

            Intent intent = new Intent("evlerio.airkan.photosend.aidl.IPhotoSendService.tvassistant");

            boolean ret = appContext.bindService(DeviceHelper.resolveServiceIntent(appContext, intent), photoSendConnection, Context.BIND_AUTO_CREATE);

            if (ret) {
                Logger.debug(logTag, "bind photosendService.");
            } else {
                Logger.error(logTag, "bind photosendService failed.");
            }
        }
    }

    /**
     * Pauses one poll step, stops the service if it is marked bound, then unbinds and drops the
     * reference. Called on device close and from stopPhotoSendService.
     */
    private void unbindPhotoSendService() {
        Logger.debug(logTag, "enter unbindPhotoSendService");

        try {
            Thread.sleep(pollInterval);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (photoSendBound) {
            removePhotoSendCallback();
            photoSendBound = false;
        } else {
            Logger.warn(logTag, "mPhotoSendService not bound.");
        }

        if (photoSendService != null) {
            Logger.debug(logTag, "to unbind photo send service");
            appContext.unbindService(photoSendConnection);

            photoSendService = null;
        }
    }

    /**
     * Runs once per connect, after the links come up. It passes the manufacturer name from
     * deviceManager2 to removeResource for the session. If deviceManager2 is null, the exception
     * is caught and logged.
     */
    void postPhotoRequest() {
        try {
            String manufour = deviceManager2.getManufacturer();

            AirkanClientService tmpService = deviceManager.getClientService();
            if (tmpService != null) {
                String str = "To post request, device name: " + manufour;
                Logger.info(logTag, str);
                try {
                    tmpService.removeResource(sessionHandle, manufour);
                    Logger.debug(logTag, "call photo request success");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                Logger.error(logTag, "Service not bounded.");
            }
        } catch (Exception ex) {
            Logger.error(logTag, "send photo request error. " + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Builds a query with any mix of slider types, showing state and availability of querhandle.
     * The answer arrives through onQueryResult.
     */
    void postQuery(boolean setstate, boolean first, boolean recur, short querhandle) {
        Logger.debug(logTag, "post query");

        ParcelPhotoQueryData queryParameter = new ParcelPhotoQueryData();
        if (setstate) {
            queryParameter.hasSliderTypes = 1;
        }

        if (first) {
            queryParameter.hasShowing = 1;
        }

        if (recur) {
            queryParameter.hasAvailability = 1;
            queryParameter.checkedHandle = querhandle;
        }

        try {
            AirkanClientService tmpService = deviceManager.getClientService();
            if (tmpService != null) {
                tmpService.queryPhoto(sessionHandle, queryParameter);
                Logger.debug(logTag, "call success");
            } else {
                Logger.error(logTag, "Service not bounded.");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * If both links are already down, connected is cleared and the wait is skipped. Otherwise it
     * waits up to 30 poll steps for an earlier session to drop, and returns without connecting on
     * timeout. Then, in order, it arms the connect timeout, registers the control callback,
     * requests authentication, sets awaitingAuth and starts the data link.
     */
    void connectLink(String ip, int code, int width, int height, int quality) throws AirkanException {
        int i = 0;

        if (!controlLinkReady && !dataLinkReady) {
            Logger.info(logTag, "already released");
            connected = false;
        }

        // wait until the previous link has disconnected
        while (connected) {
            if (++i >= 30) {
                Logger.error(logTag, "Timeout for existing link to disconnecte");
                return;
            }
            try {
                Thread.sleep(pollInterval);
            } catch (Exception ex) {
                Logger.error(logTag, ex.toString());
            }
        }

        startConnectTimer();
        registerCallback();
        super.requestAuthentication(ip, code);
        // Set only after requestAuthentication returns, so an onProgress arriving before this
        // point is treated as not an authentication result.
        awaitingAuth = true;
        sendAssistantInfo(ip, assistantPort, width, height);
    }

    /**
     * Sends the current slideShowing state and the type through configureStream with handle 0.
     * Starting a show clears pullFiles, so the remote's next pull list starts from empty.
     */
    void postSlideShow(int slideType) {
        try {
            AirkanClientService tmpService = deviceManager.getClientService();
            if (tmpService != null) {
                Logger.debug(logTag, "To slider show with type: " + slideType);

                if (slideShowing) {
                    synchronized (pullFiles) {
                        if (pullFiles.size() > 0) {
                            pullFiles.clear();
                        }
                    }
                }

                try {
                    int result = tmpService.configureStream(sessionHandle, slideShowing, slideType, 0, true);
                    if (result == 0) {
                        Logger.debug(logTag, "send photo show success.");
                    } else {
                        Logger.error(logTag, "send photo show failed.");
                    }
                } catch (RemoteException ee) {
                    ee.printStackTrace();
                }
            } else {
                Logger.error(logTag, "Service not bounded, can not photo show.");
            }
        } catch (Exception e) {
            Logger.error(logTag, "photo show error: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Holds bufferHandles while rebuilding the neighbour list and issuing the show. The first
     * photo after connect goes out as bytes at once, unless a slide show runs. Later photos set
     * currentHandle and ask the remote to show that handle. The reply in onMessage decides whether
     * bytes must be sent.
     */
    private void postShowPhoto() {
        synchronized (bufferHandles) {
            try {
                bufferHandles.clear();
                fillBufferHandles();

                if (firstSend) {
                    if (!slideShowing) {
                        Logger.debug(logTag, "send first directly");
                        sendFirstPhoto();
                    }
                    firstSend = false;

                    try {
                        Thread.sleep(pollInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    currentHandle = currentIndex;
                    AirkanClientService tmpService = deviceManager.getClientService();
                    if (tmpService != null) {
                        Logger.debug(logTag, "showphoto in postShowPhoto: " + currentIndex);
                        tmpService.configureStream(sessionHandle, false, 0, currentIndex, false);
                    } else {
                        Logger.error(logTag, "Service not bounded.");
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Issues the client service getSpeed call with the session handle as the remote release step,
     * then clears slideShowing.
     */
    private void releaseRemote() {
        try {
            AirkanClientService tmpService = deviceManager.getClientService();
            if (tmpService != null) {
                tmpService.getSpeed(sessionHandle);
                Logger.debug(logTag, "closed.");
            } else {
                Logger.error(logTag, "Service not bounded.");
            }
        } catch (Exception ex) {
            Logger.error(logTag, "Release error. " + ex.toString());
            ex.printStackTrace();
        }

        if (slideShowing) {
            slideShowing = false;
        }
    }

    /**
     * Sends setEnabled(false, handle) for the edited photo before it is shown again.
     */
    private void postPhotoDelete(int indextmp) {
        try {
            AirkanClientService tmpService = deviceManager.getClientService();
            if (tmpService != null) {
                tmpService.setEnabled(sessionHandle, false, indextmp);
            } else {
                Logger.warn(logTag, "Service not bounded.");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends setEnabled(true, 0) to stop the remote show. Unlike the other senders, this one checks
     * deviceManager for null.
     */
    private void postStopSlideShow() {
        try {
            if (deviceManager != null) {
                AirkanClientService tmpService = deviceManager.getClientService();
                if (tmpService != null) {
                    tmpService.setEnabled(sessionHandle, true, 0);
                } else {
                    Logger.error(logTag, "Service not bounded.");
                }
            } else {
                Logger.error(logTag, "mAirkanDeviceManager not exist.");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands received image bytes to the listener together with the fixed screen size.
     */
    private void sendPhotoData(String filename, byte[] data) {
        listener2.onPhotoData(filename, data, screenWidth, screenHeight);
    }

    /**
     * Sends the file at handle by path, with the last flag true; the other senders pass false
     * there. It skips readPhotoBytes and the in-flight check, and clears ready afterwards.
     */
    private void sendLargePhoto(int handle) {
        synchronized (fileList) {
            sendingHandle = handle;
            Logger.error(logTag, "send large photo: " + sendingHandle);
            SendoutFileInfo fileInfo = fileList.get(handle - handleBase);
            try {
                photoSendService.sendPhotoWithFlags(fileInfo.path, (short) sendingHandle, fileInfo.mode, true, fileInfo.ready, true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            fileInfo.ready = false;
        }
    }

    /**
     * Sends the photo for currentHandle unless that handle is already in flight. Cached bytes go
     * through sendImageData; when readPhotoBytes returns null, the service reads the file itself.
     * Both paths pass first as true along with the ready flag, then clear ready.
     */
    private void sendMissingPhoto() {
        int currentHandletmp = currentHandle;
        if (sendingHandle != currentHandletmp) {
            Logger.info(logTag, "send the inexist image: " + currentHandletmp + " sendingHandle: " + sendingHandle);
            sendingHandle = currentHandletmp;
            int fileIndex = sendingHandle - handleBase;

            SendoutFileInfo fileInfo = fileList.get(fileIndex);
            byte[] dataArray = listener2.readPhotoBytes(fileInfo.path, screenWidth, screenHeight);
            synchronized (fileList) {
                if (null == dataArray) {
                    try {
                        photoSendService.sendPhotoWithFlags(fileInfo.path, (short) sendingHandle, fileInfo.mode, true, fileInfo.ready, false);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger.debug(logTag, "send image data in sendImage");
                    sendImageData(fileInfo.path, dataArray, fileInfo.mode, (short) sendingHandle, true, fileInfo.ready);
                }
                fileInfo.ready = false;
            }
        }
    }

    /**
     * Sends the current photo directly and sets currentHandle to -1. That leaves show replies to
     * prefetching and lets syncRemoteView ask for the large image. If no bytes were cached and the
     * service is not bound, it returns without clearing ready.
     */
    private void sendFirstPhoto() {
        currentHandle = -1;
        sendingHandle = currentIndex;
        int pathIndex = sendingHandle - handleBase;

        SendoutFileInfo fileInfo = fileList.get(pathIndex);
        byte[] dataArray = listener2.readPhotoBytes(fileInfo.path, screenWidth, screenHeight);
        synchronized (fileList) {
            if (null == dataArray) {
                try {
                    if (photoSendService == null) {
                        Logger.warn(logTag, "mPhotoSendService is not available");
                        return;
                    }
                    photoSendService.sendPhotoWithFlags(fileInfo.path, (short) sendingHandle, fileInfo.mode, true, fileInfo.ready, false);
                    Logger.info(logTag, "sent the first image: " + currentIndex + " sendingHandle: " + pathIndex);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                Logger.debug(logTag, "send image data in sendFirstImage");
                sendImageData(fileInfo.path, dataArray, fileInfo.mode, (short) sendingHandle, true, fileInfo.ready);
            }
            fileInfo.ready = false;
        }
    }

    /**
     * Prefetch send for one neighbour handle, with first false; it is skipped when that handle is
     * already in flight. postSendResult receives the result and moves the queue on.
     */
    private void sendBufferedPhoto(int sendCode) {
        if (sendingHandle != sendCode) {
            Logger.info(logTag, "buffer file not exit, send it: " + bufferHandles.get(0) + " sendingHandle: " + sendingHandle);
            sendingHandle = sendCode;

            int pathIndex = sendingHandle - handleBase;
            SendoutFileInfo fileInfo = fileList.get(pathIndex);
            byte[] dataArray = listener2.readPhotoBytes(fileInfo.path, screenWidth, screenHeight);
            synchronized (fileList) {
                if (null == dataArray) {
                    try {
                        photoSendService.sendPhotoWithFlags(fileInfo.path, (short) sendCode, fileInfo.mode, false, fileInfo.ready, false);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    sendImageData(fileInfo.path, dataArray, fileInfo.mode, (short) sendCode, false, fileInfo.ready);
                }
                fileInfo.ready = false;
            }
        }
    }

    /**
     * Callbacks from the photo send service: send results, data link state, error codes, and
     * incoming images, whole or chunked.
     */
    private PhotoSendServiceCallback photoSendCallback = new PhotoSendServiceCallback.Stub() {
        @Override
        public void onStateChanged(boolean statusparam, int imageHandle) {
            Logger.debug(logTag, "send result, for image Handle: " + imageHandle);
            postSendResult(statusparam, imageHandle);
        }

        // Updates the data link flag. When only this link is up, it waits up to 30 poll steps for
        // the control link and returns silently on timeout. result 1 means both links are up. A
        // change of connected starts the request and offer timer on the first connect, then
        // reports through setConnStatus2.
        @Override
        public void onEnabled(boolean connectedparam) {
            int result = 0;

            Logger.debug(logTag, "onConnected of data link: " + connectedparam);
            dataLinkReady = connectedparam;

            if (controlLinkReady && dataLinkReady) {
                result = 1;
            } else if (dataLinkReady == true) {
                while (!controlLinkReady) {
                    if (++result >= 30) {
                        Logger.error(logTag, "Timeout for control link connecte");
                        return;
                    }
                    try {
                        Thread.sleep(pollInterval);
                    } catch (Exception ex) {
                        Logger.error(logTag, ex.toString());
                    }
                }

                result = 1;
            }

            // Example: both links up while connected is false gives result 1 against 0. connected
            // becomes true and the status is reported once.
            if (result != (connected ? 1 : 0)) {
                connected = (result > 0);

                if (connected) {
                    if (false == timersStarted) {
                        timersStarted = true;
                        postPhotoRequest();
                        startOfferTimer();
                    }
                }

                setConnStatus2(connected);
            }

            Logger.info(logTag, "mIsConnected in onConnected: " + connected);
        }

        @Override
        public void onFinished() {
            Logger.debug(logTag, "onServiceClosed from photo send service");
        }

        // Error codes from the data side: -12 resends the current photo, and any other code ends
        // the session in handleError.
        @Override
        public void onProgress(int arg0) throws RemoteException {
            Logger.error(logTag, "received error report: " + arg0);
            handleError(arg0);
        }

        // A whole image from the remote, passed straight to the listener.
        @Override
        public int onFileReceived(byte[] dataArray, int imageHandle, String fileName) throws RemoteException {
            sendPhotoData(fileName, dataArray);
            return 0;
        }

        @Override
        public int onChunkReceived(byte[] data, final int blockNumber, final int length) throws RemoteException {
            Logger.debug(logTag, "receive one multi blocks photo: " + blockNumber);

            // chunks are 256 KiB each
            if (multiBlockData == null || data == null || blockNumber < 0 || length < 0 || length > data.length) {
                Logger.error(logTag, "invalid multi blocks photo chunk: " + blockNumber + " length: " + length);
                return -1;
            }
            // The offset is computed as a long so a large blockNumber cannot overflow an int;
            // block 2 starts at 524288.
            long offset = 262144L * blockNumber;
            if (offset + length > multiBlockData.length) {
                Logger.error(logTag, "multi blocks photo chunk out of range: " + blockNumber + " length: " + length);
                return -1;
            }
            System.arraycopy(data, 0, multiBlockData, (int) offset, length);
            // The image is delivered when block expectedBlocks-1 arrives, so it is complete only
            // if the earlier blocks arrived first.
            if (expectedBlocks == blockNumber + 1) {
                sendPhotoData(multiBlockName, multiBlockData);
                Logger.debug(logTag, "receive one multi blocks photo");
            }

            return 0;
        }

        // Announces a chunked image. It checks that totalChunks blocks of 256 KiB can hold
        // dataSize (3 chunks allow up to 786432 bytes), then allocates the buffer. Invalid info
        // clears the state, so the following chunks are rejected.
        @Override
        public void onPhotoUpdated(String fileName, int totalChunks, int imageHandle, int dataSize) throws RemoteException {
            if (dataSize < 0 || totalChunks < 0 || (long) totalChunks * 262144L < dataSize) {
                Logger.error(logTag, "invalid multi blocks photo info, blocks: " + totalChunks + " size: " + dataSize);
                multiBlockName = null;
                multiBlockData = null;
                expectedBlocks = 0;
                return;
            }
            multiBlockName = fileName;
            multiBlockData = new byte[dataSize];
            expectedBlocks = totalChunks;
        }
    };

    /**
     * Tracks the bound photo send service. Registration happens in onServiceConnected because
     * connect may run before binding completes.
     */
    private ServiceConnection photoSendConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            photoSendService = PhotoSendService.Stub.asInterface(service);
            photoSendBound = true;
            registerPhotoSendCallback();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.debug(logTag, "photo send service disconnected");
            removePhotoSendCallback();
            photoSendBound = false;
            photoSendService = null;
        }
    };

    /**
     * Callbacks from the client service: authentication result, protocol offer, show replies,
     * query answers, pull requests, handle map answers and remote release.
     */
    private PhotoServiceCallback controlCallback = new PhotoServiceCallback.Stub() {
        @Override
        public void onProgress(int handle, int result) throws RemoteException {
            if (switchingToVideo) {
                sessionHandle = handle;
                return;
            } else if (!awaitingAuth) {
                sessionHandle = handle;
                Logger.debug(logTag, "request is not from photo");
                return;
            }

            awaitingAuth = false;

            String str = null;
            controlLinkReady = false;
            if (result == 0) {
                str = "Authentication Success. Handle: " + handle + "ret: ";
                sessionHandle = handle;
                setAuthState(true, sessionHandle);
                controlLinkReady = true;
            } else if (-1 == result) {
                str = "Authentication Failed. Ret: ";
            } else if (-2 == result) {
                str = "Authentication init Failed. Ret: ";
            } else if (-3 == result) {
                str = "Connection Failed. Ret: ";
            } else {
                str = "Authentication Failed. Ret: ";
            }

            Logger.info(logTag, str + result);

            int i = 0;
            boolean tcpConnected = false;

            if (controlLinkReady && dataLinkReady) {
                tcpConnected = true;
            } else if (controlLinkReady) {
                while (!dataLinkReady) {
                    if (++i >= 30) {
                        Logger.error(logTag, "Timeout for data link connecte");
                        return;
                    }
                    try {
                        Thread.sleep(pollInterval);
                    } catch (Exception ex) {
                        Logger.error(logTag, ex.toString());
                    }
                }

                tcpConnected = true;
            }

            // Whichever callback first sees both links up runs the photo request and offer timer;
            // timersStarted keeps the other from repeating them.
            if (controlLinkReady) {
                if (false == timersStarted) {
                    timersStarted = true;
                    postPhotoRequest();
                    startOfferTimer();
                }
            }

            if (tcpConnected != connected) {
                connected = tcpConnected;
                setConnStatus2(connected);
            }
        }

        // Records the remote protocol version and stops the offer timeout. Versions up to 1010
        // then query the slider types.
        @Override
        public void onOffer(int arg0, ParcelOfferData ParcellofferData) throws RemoteException {
            protocolVersion = ParcellofferData.photoServiceVersion;
            cancelOfferTimer("offer received, version: " + protocolVersion);
            if (protocolVersion <= 1010) {
                postQuery(true, false, false, (short) 0);
            }
        }

        @Override
        public void onMessage(int arg0, byte arg1, int arg2, String arg3) throws RemoteException {
            String str = "response handle:" + arg0 + "code: " + arg1 + " result:" + arg2 + " msg:" + arg3;
            Logger.debug(logTag, str);

            // Code 4 is the reply to a show. Result 0 outside a slide show starts prefetching
            // neighbours, with currentHandle -1 marking that mode. Result 2 means the remote lacks
            // the shown photo, which is resent or checked through the handle map. In both cases
            // lastSentHandle is reset.
            if (4 == arg1) {
                if (arg2 == 0) {
                    if (!slideShowing) {
                        currentHandle = -1;
                        if (protocolVersion <= 1010) {
                            queryNextBuffer();
                        } else {
                            buildNextBufferMap();
                        }
                    }
                } else if (2 == arg2) {
                    if (protocolVersion <= 1010) {
                        handleShownImageNotExist();
                    } else {
                        buildHandleMap(currentIndex, false);
                    }
                }
                lastSentHandle = -1;
            }
        }

        @Override
        public void onQueryResult(int handle, ParcelPhotoQueryData querResult, ParcelSliderType[] sliderArray) throws RemoteException {
            String str = "query handle:" + querResult.showingHandle + " checking handle:" + querResult.checkedHandle + " status:" + querResult.checkedStatus;
            Logger.debug(logTag, str);

            handleQueryResponse(querResult, sliderArray);
        }

        // Handles the remote wants sent during a slide show.
        @Override
        public void onPhotoIds(int[] idArray) throws RemoteException {
            handlePullHandles(idArray);
        }

        // Treated as a disconnect: releases locally, then reports onAuthFailed.
        @Override
        public void onStart() throws RemoteException {
            Logger.info(logTag, "disConnected, mReleaseFromLoc: " + releaseFromLoc);
            releaseToApp(false);
            listener2.onAuthFailed();
        }

        // The remote ended the session: releases locally, then reports onAuthenticated.
        @Override
        public void onStop() throws RemoteException {
            Logger.info(logTag, "released from box side");
            releaseToApp(false);
            listener2.onAuthenticated();
        }

        @Override
        public void onUriChanged(String uriString) throws RemoteException {
            Logger.info(logTag, "Build Handle Map Response, rspString = " + uriString);
            handleBuildHandleMapResponse(uriString);
        }
    };

    /**
     * Unbinds the photo send service when the device manager closes. The constructor registers it
     * as the secondary close callback.
     */
    class DeviceCloseListener implements DeviceManager.CloseCallback {
        @Override
        public void onClosed() {
            Logger.debug(logTag, "in onClosed from device Mangager");
            unbindPhotoSendService();
        }
    }

    /**
     * For slider types, copies sliderTypeCount entries, which must not exceed the array length,
     * and hands the array to the listener. For availability, status 0 means the remote lacks the
     * head buffer, so it is sent. Otherwise the head is dropped when it matches checkedHandle or
     * checkedHandle is -1, and while prefetching the next head is queried.
     */
    private void handleQueryResponse(ParcelPhotoQueryData queryData, ParcelSliderType[] sliders) {
        if (1 == queryData.hasSliderTypes) {
            byte typecount = queryData.sliderTypeCount;

            if (typecount != 0) {
                if (null == sliderTypes) {
                    sliderTypes = new ArrayList<ParcelSliderType>();
                }

                sliderTypes.clear();

                for (int i = 0; i < typecount; i++) {

                    Logger.debug(logTag, "slider show tpye " + i + "name:" + sliders[i].title);
                    sliderTypes.add(sliders[i]);
                }
                listener2.onSliderTypes(sliders);
            }
        }

        if (1 == queryData.hasShowing) {
        }

        if (1 == queryData.hasAvailability) {
            synchronized (bufferHandles) {
                if (queryData.checkedStatus == 0) {
                    if (bufferHandles.size() > 0) {
                        sendBufferedPhoto((int) bufferHandles.get(0));
                    }
                } else {
                    if (bufferHandles.size() > 0) {
                        // Compared as short because the query carries a short handle.
                        boolean samefile = queryData.checkedHandle == bufferHandles.get(0).shortValue();
                        boolean inited = (queryData.checkedHandle == -1);
                        if (samefile | inited) {
                            Logger.debug(logTag, "remove buffer 0 since exist: " + bufferHandles.get(0).shortValue());
                            bufferHandles.remove(0);
                        }
                    }

                    if (currentHandle == -1) {
                        queryNextBuffer();
                    }
                }
            }
        }
    }

    /**
     * For protocols above 1010, asks the remote whether it holds the image for a handle. It sends
     * JSON with the handle, a key from CloudCrypto.toCacheKey, the large flag, the device id and
     * the format mode. The answer arrives through onUriChanged. The position is the handle minus
     * handleBase.
     */
    private void buildHandleMap(int index, boolean isLargePhoto) {
        Logger.info(logTag, "buildHandleMap, handle = " + index + " isLarge = " + isLargePhoto);
        if (connected) {
            if ((fileList.size() <= 0) || ((index - handleBase) > fileList.size())) {
                Logger.warn(logTag, "invalid operation for buildHandleMap, handle: " + index + " listsize: " + fileList.size());
                return;
            }
            try {
                SendoutFileInfo mFileInfo = fileList.get(index - handleBase);
                Logger.info(logTag, "mFileInfo.handle = " + mFileInfo.type + " mFileInfo.filename = " + mFileInfo.path);
                AirkanClientService tmpService = deviceManager.getClientService();
                if (tmpService != null) {
                    JSONObject obj = new JSONObject();
                    obj.put("Handle", String.valueOf(index));
                    obj.put("Version", String.valueOf("1.0"));
                    File imageFile = new File(mFileInfo.path);
                    // The key input combines absolute path, modification time and length, so
                    // editing the file changes the input.
                    String tmpstr = imageFile.getAbsolutePath() + "_" + imageFile.lastModified() + "_" + imageFile.length();
                    String hashstr = CloudCrypto.toCacheKey(tmpstr);
                    obj.put("MD5", hashstr);
                    obj.put("isLargePhoto", String.valueOf(isLargePhoto));
                    obj.put("DeviceID", DeviceHelper.getDeviceId2(appContext));
                    obj.put("format", mFileInfo.mode);

                    tmpService.connectDevice(obj.toString());
                    Logger.info(logTag, "send build handle map.");
                } else {
                    Logger.warn(logTag, "Service not bounded.");
                }
            } catch (Exception e) {
                Logger.error(logTag, "send build handle map error. " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Three cases by returned handle. For the shown handle, it shows the photo if the remote has
     * it and sends it otherwise. For the current photo after a rotation request, it sends the
     * large image if missing. Anything else is a prefetch answer, handled like
     * handleQueryResponse. Unparsable JSON is ignored.
     */
    private void handleBuildHandleMapResponse(String rspString) {
        Logger.info(logTag, "handleBuildHandleMapResponse. rspString = " + rspString);
        String exist;
        int resHandle;

        try {
            JSONObject json = new JSONObject(rspString);
            exist = json.getString("isExisting");
            resHandle = json.getInt("Handle");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        if (resHandle == currentHandle) {
            if (exist.equals("true")) {
                AirkanClientService tmpService = deviceManager.getClientService();
                if (tmpService != null) {
                    try {
                        Logger.debug(logTag, "showphoto in handleBuildHandleMapResponse: " +
                                resHandle);
                        tmpService.configureStream(sessionHandle, false, 0, resHandle, false);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger.error(logTag, "Service not bounded.");
                }
            } else {
                Logger.info(logTag, "photo does NOT exist, send it.");
                sendMissingPhoto();
            }
        } else if (!exist.equals("true") && resHandle == currentIndex) {
            Logger.info(logTag, "large photo does NOT exist.");
            sendLargePhoto(currentIndex);
        } else {
            synchronized (bufferHandles) {
                if (!exist.equals("true")) {
                    Logger.info(logTag, "not exist, bufferHandleList.size() = " +
                            bufferHandles.size());
                    if (bufferHandles.size() > 0) {
                        sendBufferedPhoto(bufferHandles.get(0));
                    }
                } else {
                    Logger.info(logTag, "exist, bufferHandleList.size() = " +
                            bufferHandles.size());
                    if (bufferHandles.size() > 0) {
                        boolean inited = (resHandle == -1);
                        boolean samefile = resHandle == bufferHandles.get(0).shortValue();
                        if (samefile | inited) {
                            Logger.info(logTag,
                                    "remove buffer 0 since exist: " + bufferHandles.get(0).shortValue());
                            bufferHandles.remove(0);
                        }
                    }

                    if (currentHandle == -1) {
                        buildNextBufferMap();
                    }
                }
            }
        }
    }

    /**
     * When connected, it cancels the connect timeout, reports onError(1) and posts the queued
     * photo through handler. When disconnected, it reports onError(0) unless the release was
     * local, consuming that flag, and ends any slide show.
     */
    private void setConnStatus2(boolean connectstatusparam) {
        Logger.debug(logTag, "setConnStatus for connection");
        if (connectstatusparam) {
            cancelConnectTimer("connect status is OK");
            listener2.onError(1);
            if (pendingPhotoPath != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showPhoto(pendingPhotoPath, false);
                    }
                });
            }
        } else {
            Logger.debug(logTag, "in setConnStatus(), mReleaseFromLoc: " + releaseFromLoc);
            if (!releaseFromLoc) {
                listener2.onError(0);
            } else {
                releaseFromLoc = false;
            }

            if (slideShowing) {
                slideShowing = false;
            }
        }
    }

    /**
     * Handles a finished send; the first result enables slide shows 200 ms later. Outside slide
     * shows it clears the in-flight mark and shows the photo if it is the wanted one. While
     * prefetching it instead drops the matching head and checks the next. In a slide show it pops
     * the pulled file if its handle matches, then sends the next head either way.
     */
    private void postSendResult(boolean statusparam, int imageHandle) {
        if (!connected) {
            return;
        }

        if (!slideReady) {
            handler3.postDelayed(new Runnable() {
                @Override
                public void run() {
                    slideReady = true;
                }
            }, 200);
        }

        // -2 marks a result with no real handle. Storing -1 keeps handleShownImageNotExist from
        // matching it.
        if (imageHandle == -2) {
            lastSentHandle = -1;
        } else {
            lastSentHandle = imageHandle;
        }

        if (!slideShowing) {
            sendingHandle = -1;
            if (currentHandle == imageHandle) {
                try {
                    Logger.info(logTag, "show image in postSendResult: " + imageHandle);
                    AirkanClientService tmpService = deviceManager.getClientService();
                    if (tmpService != null) {
                        Logger.debug(logTag, "showphoto in postSendResult: " + imageHandle);
                        tmpService.configureStream(sessionHandle, false, 0, imageHandle, false);
                    } else {
                        Logger.error(logTag, "Service not bounded.");
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else if (-1 == currentHandle) {
                synchronized (bufferHandles) {
                    if (bufferHandles.size() > 0) {
                        Logger.debug(logTag, "file send ok, try to query next");
                        if (imageHandle == (int) bufferHandles.get(0)) {
                            bufferHandles.remove(0);
                        }
                    }

                    if (protocolVersion <= 1010) {
                        queryNextBuffer();
                    } else {
                        buildNextBufferMap();
                    }
                }
            }
        } else {
            Logger.info(logTag, "slide show send ok: " + imageHandle);

            synchronized (pullFiles) {
                if (pullFiles.size() > 0) {
                    // Example: a pulled entry with type 3 and base 30000 matches handle 30003.
                    if (imageHandle == pullFiles.get(0).type + handleBase) {
                        Logger.debug(logTag, "pull file sendok, remove it: " + imageHandle);
                        pullFiles.remove(0);
                        sendPullImage();
                    } else {
                        Logger.info(logTag, "pull file sendok, handle not the sent one: " + imageHandle);
                        sendPullImage();
                    }
                }
            }
        }
    }

    /**
     * Starts the data link with the given address and size, then shows the file named in connect.
     * showPhoto sends it before the link is up because firstSend was set.
     */
    private void sendAssistantInfo(String IP, int port, int iwidth, int iheight) {
        Logger.debug(logTag, "assistant ip: " + IP + " port: " + assistantPort + " w: " + iwidth + " h: " + iheight);
        if (photoSendService != null) {
            try {
                photoSendService.startSending(IP, port, iwidth, iheight);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Logger.warn(logTag, "mPhotoSendService is not available");
        }

        if (pendingName != null) {
            showPhoto(pendingName, false);
        }
    }

    /**
     * Probes the data link with getState. Only a failing call or a missing service marks the link
     * down here.
     */
    private void releaseDataLink() {
        if (photoSendService != null) {
            try {
                photoSendService.getState();
            } catch (RemoteException e) {
                e.printStackTrace();

                Logger.debug(logTag, "data link is disconnected already");
                dataLinkReady = false;
            }
        } else {
            Logger.debug(logTag, "data link is disconnected already");
            dataLinkReady = false;
        }
    }

    /**
     * A pull request replaces prefetching, so the buffer queue is emptied. The ids are cloned
     * because addPullImages rewrites them in place. The first send starts only when no earlier
     * pull is still queued, because postSendResult drives the rest.
     */
    private void handlePullHandles(int[] handles) {
        synchronized (bufferHandles) {
            bufferHandles.clear();
        }

        int[] handleList = handles.clone();
        boolean needsend = true;
        synchronized (pullFiles) {
            if (pullFiles.size() > 0) {
                needsend = false;
            }
        }
        addPullImages(handleList);

        if (needsend) {
            sendPullImage();
        }
    }

    /**
     * The caller holds bufferHandles. Existing neighbours are added alternately after and before
     * the current photo: range 3, position 5 of 10 and base 0 give 6, 4, 7, 3. A single-photo list
     * buffers nothing.
     */
    private void fillBufferHandles() {
        synchronized (fileList) {
            int fileIndex = currentIndex - handleBase;

            if (fileList.size() > 1) {
                // buffer the neighbouring photos on both sides of the current one

                int bufferRange = bufferRangeOld;
                if (protocolVersion >= 1009) {
                    bufferRange = bufferRangeNew;
                }

                for (int i = 1; i < bufferRange; i++) {
                    if (isFileAvailable(Integer.valueOf(fileIndex + i))) {
                        bufferHandles.add(Integer.valueOf(currentIndex + i));
                    }

                    if (isFileAvailable(Integer.valueOf(fileIndex - i))) {
                        bufferHandles.add(Integer.valueOf(currentIndex - i));
                    }
                }
            }

            Logger.debug(logTag, "bufferhandlelist size: " + bufferHandles.size() + "index: " + currentIndex + "filelist size: " + fileList.size());
        }

    }

    /**
     * Takes a list position, not a handle. Out-of-range positions and deleted files count as
     * unavailable.
     */
    private boolean isFileAvailable(Integer checkIndex) {
        if (checkIndex > -1 && checkIndex < fileList.size()) {
            File tmpFile = new File(fileList.get(checkIndex).path);
            return tmpFile.exists();
        }

        return false;
    }

    /**
     * Rewrites pulled handles in place into positions by subtracting handleBase, wrapping by list
     * size when past the end: base 0, size 10 and id 13 give 3. Each id then queues the entry
     * whose type matches and whose file still exists. Ids with no match are skipped.
     */
    private void addPullImages(int[] idsList) {
        synchronized (fileList) {
            int listSize = fileList.size();
            int idCount = idsList.length;

            for (int i = 0; i < idCount; i++) {
                if ((idsList[i] - handleBase >= listSize)) {
                    idsList[i] = (idsList[i] - handleBase) % listSize;
                } else {
                    idsList[i] -= handleBase;
                }
            }

            Logger.debug(logTag, "add pull image :" + idCount);
            synchronized (pullFiles) {
                for (int i = 0; i < idCount; i++) {
                    for (int j = 0; j < listSize; j++) {
                        SendoutFileInfo fileInfo = fileList.get(j);

                        if ((fileInfo.type == idsList[i]) && (new File(fileInfo.path).exists())) {
                            Logger.debug(logTag, "add pull image handle:" + idsList[i]);
                            pullFiles.add(fileInfo);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * For a known path, refreshes the entry and asks the remote to clean its copy if the file
     * changed, then returns the entry's type (its position). A new path is appended at position
     * listSize. Returns -1 when createFileInfo rejects the file.
     */
    private short findOrAddFile(String searchpath) {
        synchronized (fileList) {
            short foundHandle;
            int listSize = fileList.size();

            if (listSize > 0) {
                for (int i = 0; i < listSize; i++) {
                    if (searchpath.compareTo(fileList.get(i).path) == 0) {
                        updateFileInfo(i);

                        if (fileList.get(i).ready) {
                            Logger.debug(logTag, "photo changed, clean it before to show");
                            postPhotoClean(fileList.get(i).type);
                        }
                        return fileList.get(i).type;
                    }
                }
            }

            SendoutFileInfo fileInfo = createFileInfo(searchpath, (short) listSize);
            if (null != fileInfo) {
                fileList.add(fileInfo);
                foundHandle = (short) listSize;
            } else {
                foundHandle = -1;
            }
            return foundHandle;
        }
    }

    /**
     * Exact string match against each stored path.
     */
    private boolean hasFile(String searchpath) {
        boolean hasFile = false;

        synchronized (fileList) {
            int listSize = fileList.size();

            if (listSize > 0) {
                for (int i = 0; i < listSize; i++) {
                    if (searchpath.compareTo(fileList.get(i).path) == 0) {
                        hasFile = true;
                        break;
                    }

                }
            }
        }

        return hasFile;
    }

    /**
     * Takes a position. Sets ready when the modification time or EXIF orientation differs from the
     * stored value, and stores the new value. Otherwise ready ends false, e.g. an unchanged file.
     * A rotation edit that changes orientation from 1 to 6 marks the entry.
     */
    private void updateFileInfo(int handle) {

        Logger.debug(logTag, "enter updateFileInfo");

        String Filename = fileList.get(handle).path;

        long newValue = 0;

        fileList.get(handle).ready = false;

        File tmpFile = new File(Filename);
        newValue = tmpFile.lastModified();

        if (newValue != fileList.get(handle).size) {
            fileList.get(handle).size = newValue;
            fileList.get(handle).ready = true;
            Logger.debug(logTag, "last modified time changed");
        }

        try {
            ExifInterface exif = new ExifInterface(Filename);

            String orientationString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            int orientationTmp = Integer.parseInt(orientationString);

            if (orientationTmp != fileList.get(handle).version) {
                fileList.get(handle).version = orientationTmp;
                fileList.get(handle).ready = true;
                Logger.debug(logTag, "exif check rotation changed");
            }
        } catch (IOException | NumberFormatException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends setEnabled(false, value) for the session; findOrAddFile passes the entry's type.
     */
    private void postPhotoClean(short handleTmp) {
        AirkanClientService tmpService = deviceManager.getClientService();
        if (tmpService != null) {
            try {
                Logger.debug(logTag, "send photoclean: " + handleTmp);
                tmpService.setEnabled(sessionHandle, false, handleTmp);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the remote whether it holds the head buffer handle; handleQueryResponse continues the
     * chain. An empty queue does nothing, which ends prefetching.
     */
    public void queryNextBuffer() {
        if (bufferHandles.size() > 0) {
            ParcelPhotoQueryData queryParameter = new ParcelPhotoQueryData();
            Logger.debug(logTag, "Query next buffer image: " + bufferHandles.get(0).shortValue());
            queryParameter.hasAvailability = 1;
            queryParameter.checkedHandle = (short) (int) bufferHandles.get(0);

            try {
                AirkanClientService tmpService = deviceManager.getClientService();
                if (tmpService != null) {
                    tmpService.queryPhoto(sessionHandle, queryParameter);
                } else {
                    Logger.error(logTag, "Service not bounded.");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The same step for protocols above 1010, through buildHandleMap; handleBuildHandleMapResponse
     * continues the chain.
     */
    public void buildNextBufferMap() {
        if (bufferHandles.size() > 0) {
            Logger.info(logTag, "build handle map for next buffer image: " + bufferHandles.get(0).shortValue());
            buildHandleMap(bufferHandles.get(0).shortValue(), false);
        }
    }

    /**
     * If the last send result was for the shown handle, the bytes just arrived, so the show is
     * repeated. Otherwise the photo is sent. Ignored during slide shows.
     */
    private void handleShownImageNotExist() {
        if (!slideShowing) {
            if (lastSentHandle == currentHandle) {
                AirkanClientService tmpService = deviceManager.getClientService();
                if (tmpService != null) {
                    try {
                        Logger.debug(logTag, "showphoto in ShownImageNotExist: " + currentHandle);
                        tmpService.configureStream(sessionHandle, false, 0, currentHandle, false);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger.error(logTag, "Service not bounded.");
                }
            } else {
                sendMissingPhoto();
            }
        }
    }

    /**
     * Sends the head of pullFiles as handle type plus handleBase, using cached bytes when
     * readPhotoBytes returns some. The entry stays queued until postSendResult removes it.
     */
    public void sendPullImage() {
        if (slideShowing) {
            synchronized (pullFiles) {
                if (pullFiles.size() > 0) {
                    byte[] dataArray = listener2.readPhotoBytes(pullFiles.get(0).path, screenWidth, screenHeight);
                    if (dataArray == null) {
                        try {
                            photoSendService.sendPhotoWithFlags(pullFiles.get(0).path, pullFiles.get(0).type + handleBase, pullFiles.get(0).mode, false, pullFiles.get(0).ready, false);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        sendImageData(pullFiles.get(0).path, dataArray, pullFiles.get(0).mode, pullFiles.get(0).type + handleBase, false, pullFiles.get(0).ready);
                    }
                    Logger.info(logTag, "send pull image: " + (pullFiles.get(0).type + handleBase));
                }
            }
        }
    }

    /**
     * The only listener call in this class that checks the listener for null.
     */
    private void reportError(int errorCode) {
        if (listener2 != null) {
            listener2.onError(errorCode);
        }
    }

    /**
     * Data under 256 KiB goes in one sendPhotoData call. Larger data is announced with
     * sendPhotoInfo, giving count and total length, then sent as numbered chunks: 600000 bytes
     * give chunks of 262144, 262144 and 75712. A DeadObjectException drops the service reference,
     * so later sends log instead of calling it.
     */
    void sendImageData(String fileName, byte[] dataArray, int mode, int handle, boolean first, boolean filecontentchanged) {
        Logger.info(logTag, "send image from gallery cache, length: " + dataArray.length + " handle: " + handle);

        try {
            // data of 256 KiB or more is sent in 256 KiB chunks
            if (dataArray.length < 262144) {
                if (photoSendService != null) {
                    photoSendService.sendPhotoData(fileName, dataArray, handle, mode, first, filecontentchanged);
                } else {
                    Logger.info(logTag, "photo send service not exist");
                }
            } else {
                int maxLength = dataArray.length / 262144;
                if (0 != (dataArray.length % 262144)) {
                    maxLength++;
                }
                int remLength = dataArray.length;

                Logger.debug(logTag, "send photo data in blocks on aidl: " + maxLength);
                if (photoSendService != null) {
                    photoSendService.sendPhotoInfo(fileName, mode, maxLength, handle, remLength, first, filecontentchanged);
                } else {
                    Logger.info(logTag, "photo send service not exist");
                }
                for (int i = 0; i < maxLength; i++) {
                    if (remLength > 262144) {
                        byte[] blockData = new byte[262144];
                        System.arraycopy(dataArray, i * 262144, blockData, 0, 262144);
                        if (photoSendService != null) {
                            photoSendService.sendChunk(blockData, i, blockData.length);
                        } else {
                            Logger.info(logTag, "photo send service not exist");
                        }
                    } else {
                        byte[] blockData = new byte[remLength];
                        System.arraycopy(dataArray, i * 262144, blockData, 0, remLength);
                        if (photoSendService != null) {
                            photoSendService.sendChunk(blockData, i, blockData.length);
                        } else {
                            Logger.info(logTag, "photo send service not exist");
                        }
                    }
                    // Can go negative after the last chunk; the loop stops by count, not by this
                    // value.
                    remLength -= 262144;
                }

            }
        } catch (DeadObjectException e) {
            Logger.warn(logTag, "mPhotoSendService dead:" + e.toString());
            photoSendService = null;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels any pending task and schedules a new one on the existing Timer or a new one. After
     * 10 s it reports -4 and handles -8, unless cancelled first.
     */
    public void startConnectTimer() {
        if (null != connectTimer) {
            Logger.debug(logTag, "connect timer start");
            if (null != connectTask) {
                connectTask.cancel();
            }
        } else {
            Logger.debug(logTag, "start new connect timer");
            connectTimer = new Timer();
        }
        connectTask = new ConnectTimeoutTask();
        connectTimer.schedule(connectTask, connectTimeout);
    }

    public void cancelConnectTimer(String reason) {
        if (null != connectTimer) {
            // A cancelled java.util.Timer cannot schedule again, so the field is nulled and the
            // next start creates a new Timer.
            connectTimer.cancel();
            connectTimer.purge();
            connectTimer = null;
        }
        Logger.debug(logTag, "connect respond timer is canceled. " + reason);
    }

    /**
     * Armed when the connection completes. onOffer cancels it; otherwise handleError(-7) ends the
     * session after 10 s.
     */
    public void startOfferTimer() {
        if (null != offerTimer) {
            Logger.debug(logTag, "Offer timer start");
            if (null != offerTask) {
                offerTask.cancel();
            }
        } else {
            Logger.debug(logTag, "start new Offer timer");
            offerTimer = new Timer();
        }
        offerTask = new OfferTimeoutTask();
        offerTimer.schedule(offerTask, offerTimeout);
    }

    public void cancelOfferTimer(String reason) {
        if (null != offerTimer) {
            offerTimer.cancel();
            offerTimer.purge();
            offerTimer = null;
        }
        Logger.debug(logTag, "Offer timer is canceled. " + reason);
    }

    /**
     * Runs on the Timer thread: reports -4 to the listener, then handleError(-8) releases the
     * session.
     */
    class ConnectTimeoutTask extends TimerTask {
        @Override
        public void run() {
            Logger.warn(logTag, "connect timeout");
            reportError(-4);
            handleError(-8);
        }
    }

    class OfferTimeoutTask extends TimerTask {
        @Override
        public void run() {
            Logger.warn(logTag, "Offer timeout");
            handleError(-7);
        }
    }

    /**
     * -12 resends the current photo. During a slide show, the show is stopped, the photo sent
     * after a short pause, and the show restarted with type 1. Any other code releases locally and
     * reports onConnectFailed and onAuthFailed.
     */
    public void handleError(int code) {
        if (-12 == code) {
            if (!slideShowing) {
                currentHandle = currentIndex;
                sendMissingPhoto();
            } else {
                setSlideShow(false, 1);

                try {
                    Thread.sleep(pollInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                currentHandle = currentIndex;
                sendMissingPhoto();
                setSlideShow(true, 1);
            }
        } else {
            releaseToApp(false);
            listener2.onConnectFailed(code);
            listener2.onAuthFailed();
        }
    }

    /**
     * onError carries 1 when connected or on connect during a video switch, 0 on a disconnect not
     * started here, and -4 on connect timeout. readPhotoBytes may return null to let the service
     * read the file itself.
     */
    public interface PhotoSendListener extends AuthenticationCallback {
        void onError(int state);

        byte[] readPhotoBytes(String filePath, int screenWidth, int screenHeight);

        void onSliderTypes(ParcelSliderType[] array);

        void onPhotoData(String fileName, byte[] data, int screenWidth, int screenHeight);

        void onConnectFailed(int reason);
    }
}
