/*
 * Handles a release packet by stopping the video or photo client. Byte 3 selects which one. Each
 * release calls AirkanClientService.beginSession and then the matching callback's onStop. A dead
 * callback clears its shared field in ClientThread.
 */
package com.evlerio.airkan.phone;

import android.os.DeadObjectException;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.phone.callback.PhotoServiceCallback;
import com.evlerio.airkan.phone.callback.VideoServiceCallback;

public class ReleaseHandler {
    private static String logTag = "ReleaseHdl";

    /**
     * Returns -1 only for a packet shorter than 4 bytes or an exception that is not a
     * DeadObjectException. An unknown type still returns 0.
     */
    public static int handleRelease(byte[] packet) {
        VideoServiceCallback Videocallback = ClientThread.sVideoServiceCallback;
        PhotoServiceCallback PhotoCallback = ClientThread.sPhotoServiceCallback;

        // The type is read from index 3, so at least 4 bytes are needed.
        if (packet.length < 4){
            Logger.error(logTag, "packet is not correct");
            return -1;
        }
        byte type = packet[3];
        switch (type) {
            case (byte)0x01:
                try {
                    Logger.debug(logTag, "to release video");
                    // beginSession runs before the callback check, so it happens even when no
                    // video callback is registered.
                    AirkanClientService.beginSession();
                    if (Videocallback != null) {
                        try {
                            Videocallback.onStop();
                            Logger.debug(logTag, "called release");
                        } catch (DeadObjectException e) {
                            Logger.warn(logTag, "sVideoServiceCallback dead:" + e.toString());
                            ClientThread.sVideoServiceCallback = null;
                        }
                    } else {
                        Logger.warn(logTag, "play callback is not available.");
                    }
                } catch (Exception e) {
                    Logger.error(logTag, "call activity release function error."+e.toString());
                    e.printStackTrace();
                    return -1;
                }
                break;
            case (byte)0x02:
                try {
                    Logger.debug(logTag, "to release photo");
                    // Does the same as the video branch, but for the photo callback.
                    AirkanClientService.beginSession();
                    if (PhotoCallback != null) {
                        try {
                            PhotoCallback.onStop();
                            Logger.debug(logTag, "called release on photo");
                        } catch (DeadObjectException e) {
                            Logger.warn(logTag, "sPhotoServiceCallback dead:" + e.toString());
                            ClientThread.sPhotoServiceCallback = null;
                        }
                    } else {
                        Logger.warn(logTag, "photo callback is not available.");
                    }
                } catch (Exception e) {
                    Logger.error(logTag, "call activity release function error."+e.toString());
                    e.printStackTrace();
                    return -1;
                }
                break;
            // The type is logged as wrong, but the method still falls through to return 0.
            default:
                Logger.error(logTag, "wrong type");
                break;
        }
        return 0;
    }
}
