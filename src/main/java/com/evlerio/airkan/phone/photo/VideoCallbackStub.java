/*
 * Receives playback callbacks from the remote service over Binder and forwards them to the
 * VideoPlayer given to setVideoManager. Most callbacks log on the Binder thread and post the
 * player call to the handler, so the player is driven from the Looper thread that built this stub.
 * onStatusMessage and the setAuthState call in onProgress call the player directly instead. Every
 * forwarding path checks for a missing player and logs an error rather than failing.
 * onReverseRequest maps remote control codes to next or previous requests on a MusicManager.
 */
package com.evlerio.airkan.phone.photo;

import android.os.Handler;
import android.os.Parcel;
import android.os.RemoteException;

import com.evlerio.airkan.common.AirkanException;
import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.aidl.video.ParcelQueryData;
import com.evlerio.airkan.common.aidl.video.ParcelReverseRequest;
import com.evlerio.airkan.phone.callback.VideoServiceCallback;

public class VideoCallbackStub extends VideoServiceCallback.Stub {
    /**
     * Bound to the Looper of the thread that constructs this stub.
     */
    private Handler handler = new Handler();
    /**
     * Records the last successful authentication; nothing in this class resets it.
     */
    private int authHandle = 0;
    private boolean authenticated = false;
    private VideoPlayer videoManager = null;

    public void setVideoManager(VideoPlayer videoManager) {
        this.videoManager = videoManager;
    }

    @Override
    public void onProgress(int handle, int ret) throws RemoteException {
        String messageString = null;
        // Return codes are 0 success, -1 authentication failed, -2 init failed, -3 connection
        // error and -4 cannot reach the TV; any other value is logged as a failure. Only 0, -3 and
        // -4 reach the player.
        if (0 == ret) {
            messageString = "Authentication Success. Handle: " + handle;
            // Saved before the null check, so the handle is kept even when no player is attached
            // yet.
            authHandle = handle;
            authenticated = true;
            if (videoManager == null) {
                Exception except = new Exception("Video Manager is not available - ");
                // The throwaway Exception only supplies the current stack frame for the log line.
                Logger.error("VSC", except.getMessage() + except.getStackTrace()[0].toString());
                return;
            }
            // The state is set synchronously, before startPendingPlayback is queued, so pending
            // playback always sees the authenticated handle.
            videoManager.setAuthState(authenticated, authHandle);
            // handle it on the handler thread
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Logger.info("VSC", "handle authentication success");
                    if (videoManager == null) {
                        Exception except = new Exception("Video Manager is not available - ");
                        Logger.error("VSC", except.getMessage()
                                + except.getStackTrace()[0].toString());
                    } else {
                        try {
                            // A failure to start is printed and not passed on.
                            videoManager.startPendingPlayback();
                        } catch (AirkanException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else if (-1 == ret) {
            // This result and the -2 result are logged only; the player is not told.
            messageString = "Authentication Failed. Ret: " + ret;
        } else if (-2 == ret) {
            messageString = "Authentication init Failed. Ret: " + ret;
        } else if (-3 == ret) {
            messageString = "Connection Error. Ret: " + ret;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (videoManager == null) {
                        Exception except = new Exception("Video Manager is not available - ");
                        Logger.error("VSC", except.getMessage()
                                + except.getStackTrace()[0].toString());
                    } else {
                        // The player receives a fixed message; the numeric code appears only in
                        // the log.
                        videoManager.onError("LocalError: Connection Error");
                    }
                }
            });
        } else if (-4 == ret) {
            messageString = "Can not connect to TV. Ret: " + ret;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (videoManager == null) {
                        Exception except = new Exception("Video Manager is not available - ");
                        Logger.error("VSC", except.getMessage()
                                + except.getStackTrace()[0].toString());
                    } else {
                        videoManager.onError("LocalError: Can not connect to TV. Ret: ");
                    }
                }
            });
        } else {
            messageString = "Authentication Failed. Ret: " + ret;
        }
        // Logged on the Binder thread, possibly before the posted work has run.
        Logger.info("VSC", messageString);
    }

    @Override
    public void onStatusMessage(int handle, byte type, int statusCode, String message)
            throws RemoteException {
        Logger.debug("VSC", "code:" + type + " result:" + statusCode +
                " msg:" + message);
        if (videoManager == null) {
            Exception except = new Exception("Video Manager is not available - ");
            Logger.error("VSC", except.getMessage() + except.getStackTrace()[0].toString());
        } else if ((1 == type) || (16 == type)) {
            if (0 != statusCode) {
                Logger.debug("VSC", "RemoteError: playTo TV failed. " + message);
                videoManager.onError("RemoteError: playTo TV failed. " + message);
            } else {
                Logger.debug("VSC", "to inform play success");
                videoManager.onPlayToSuccess();
            }
        }
    }

    @Override
    public void onQueryResult(int handle, ParcelQueryData data) throws RemoteException {
        Logger.debug("VSC", "queryResult");

        handler.post(new Runnable() {

            @Override
            public void run() {
                if (videoManager == null) {
                    Exception except = new Exception("Video Manager is not available - ");
                    Logger.error("VSC", except.getMessage()
                            + except.getStackTrace()[0].toString());
                    return;
                }
                // Each field is applied only when its flag is exactly 1. For example, hasLength 1
                // with hasPosition 0 updates the duration only. mediaId, ci and source are logged
                // but never forwarded.
                if (1 == data.hasLength) {
                    videoManager.updateDuration(data.length);
                    Logger.debug("VSC", "duartion:" + data.length);
                }
                if (1 == data.hasPosition) {

                    videoManager.updatePosition(data.position);
                    Logger.debug("VSC", "pos:" + data.position);
                }
                if (1 == data.hasPlayStatus) {
                    videoManager.onPlayStatusChanged(
                            data.playing, data.pausing);
                    Logger.debug("VSC", " playing:"
                            + data.playing + " pausing:" + data.pausing);
                }
                if (1 == data.hasResolution) {
                    videoManager.updateResolution(data.resolution);
                    Logger.debug("VSC", " resolution:" + data.resolution);
                }
                if (1 == data.hasVolume) {
                    videoManager.updateVolume(data.volume);
                    Logger.debug("VSC", " volume:" + data.volume);
                }
                if (1 == data.hasMediaId) {
                    Logger.debug("VSC", " mediaid:" + data.mediaId);
                }
                if (1 == data.hasCi) {
                    Logger.debug("VSC", " ci:" + data.ci);
                }
                if (1 == data.hasSource) {
                    Logger.debug("VSC", " source:" + data.source);
                }
            }
        });
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        try {
            // Same policy as the device stub: a RemoteException becomes false, and runtime
            // exceptions are logged and rethrown.
            return super.onTransact(code, data, reply, flags);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        } catch (RuntimeException e) {
            Logger.warn("VSC", "Unexpected remote exception" + e.toString());
            throw e;
        }
    }

    @Override
    public void onPlay() throws RemoteException {
        Logger.info("VSC", "disConnected");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (videoManager == null) {
                    Exception except = new Exception("Video Manager is not available - ");
                    Logger.error("VSC", except.getMessage()
                            + except.getStackTrace()[0].toString());
                } else {
                    // onPlay is forwarded to the player as notifyDisconnected, on the handler
                    // thread.
                    videoManager.notifyDisconnected();
                }
            }
        });
    }

    @Override
    public void onStop() throws RemoteException {
        Logger.info("VSC", "released");
        // handle it on the handler thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (videoManager == null) {
                    Exception except = new Exception("Video Manager is not available - ");
                    Logger.error("VSC", except.getMessage()
                            + except.getStackTrace()[0].toString());
                } else {
                    // onStop is forwarded to the player as notifyAuthenticated.
                    videoManager.notifyAuthenticated();
                }
            }
        });
    }

    @Override
    public void onEnd() throws RemoteException {
        Logger.info("VSC", "network congestion");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (videoManager == null) {
                    Exception except = new Exception("Video Manager is not available - ");
                    Logger.error("VSC", except.getMessage()
                            + except.getStackTrace()[0].toString());
                } else {
                    try {
                        // onEnd stops the player's HTTP server; a failure is printed and not
                        // passed on.
                        videoManager.stopHttpServer();
                    } catch (AirkanException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onUriChanged(final String message) throws RemoteException {
        Logger.warn("VSC", "RemoteError: " + message);
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (videoManager == null) {
                    Exception except = new Exception("Video Manager is not available - ");
                    Logger.error("VSC", except.getMessage()
                            + except.getStackTrace()[0].toString());
                } else {
                    // The remote message reaches the player prefixed with "RemoteError: ".
                    videoManager.onError("RemoteError: " + message);
                }
            }
        });
    }

    @Override
    public int onReverseRequest(ParcelReverseRequest data) throws RemoteException {
        // Codes 0 and 3 map to next with argument 1 and code 2 to next with 0. Codes 1 and 5 map
        // to previous with 1 and code 4 to previous with 0. Players that are not a MusicManager
        // ignore every code.
        switch (data.code) {
            case 0:
                Logger.debug("VSC", "enter reverseReq, NEXT");
                if ((videoManager instanceof MusicManager)) {
                    ((MusicManager) videoManager).requestNextMediaItem(1);
                }
                break;
            case 1:
                Logger.debug("VSC", "enter reverseReq, PREVIOUS");
                if ((videoManager instanceof MusicManager)) {
                    ((MusicManager) videoManager).requestLastMediaItem(1);
                }
                break;
            case 2:
                Logger.debug("VSC", "enter reverseReq, NEXT");
                if ((videoManager instanceof MusicManager)) {
                    ((MusicManager) videoManager).requestNextMediaItem(0);
                }
                break;
            case 3:
                Logger.debug("VSC", "enter reverseReq, NEXT");
                if ((videoManager instanceof MusicManager)) {
                    ((MusicManager) videoManager).requestNextMediaItem(1);
                }
                break;
            case 4:
                Logger.debug("VSC", "enter reverseReq, PREVIOUS");
                if ((videoManager instanceof MusicManager)) {
                    ((MusicManager) videoManager).requestLastMediaItem(0);
                }
                break;
            case 5:
                Logger.debug("VSC", "enter reverseReq, PREVIOUS");
                if ((videoManager instanceof MusicManager)) {
                    ((MusicManager) videoManager).requestLastMediaItem(1);
                }
                break;
            default:
                Logger.error("VSC", "Invalid music control code!");
        }
        // Returns 1 for every code, including unknown ones.
        return 1;
    }
}
