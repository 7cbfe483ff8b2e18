/*
 * Parses version packets and handles only the version response. When the server's result is
 * anything other than 1, both the video and the photo callbacks are told through onProgress(0,
 * -1), after beginSession runs.
 */
package com.evlerio.airkan.phone;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.phone.callback.PhotoServiceCallback;
import com.evlerio.airkan.phone.callback.VideoServiceCallback;
import com.evlerio.airkan.protocol.VersionData;
import com.evlerio.airkan.protocol.VersionPacket;

public class VersionHandler {
    private static String logTag = "VersionHandler";

    /**
     * Returns 2 for a version response whether or not the version was accepted, and -1 for a parse
     * failure or any other code.
     */
    public static int handleVersion(byte[] packet) {
        int ret;

        VersionPacket ppa = new VersionPacket();

        int nResult = ppa.parse(packet);
        if (nResult < 0) {
            Logger.debug(logTag, "parse version packet error.");
            return -1;
        }

        ret = nResult;

        // The byte cast means only the low 8 bits of the parse result select the case.
        switch ((byte)ret) {
            case 2:
                Logger.debug(logTag, "to process version response");
                VersionData vd = ppa.getData3();
                Logger.debug(logTag, "version:0x"+ Integer.toHexString(vd.getInfo().getCode())+" response:"+vd.getResult());
                // Only a result of 1 counts as accepted. Any other value, 0 included, triggers the
                // mismatch notice.
                if (1 != vd.getResult()) {
                    Logger.warn(logTag, "version not supported");
                    notifyVersionMismatch();
                }
                ret = 2;
                break;
            default:
                Logger.debug(logTag, "invalid code");
                ret = -1;
                break;
        }

        return ret;
    }

    /**
     * Each callback has its own try, so a failure on the video callback does not skip the photo
     * one. Here a dead callback is only logged, and the shared field stays set.
     */
    private static void notifyVersionMismatch() {
        VideoServiceCallback callback2 = ClientThread.sVideoServiceCallback;
        PhotoServiceCallback callback3 = ClientThread.sPhotoServiceCallback;
        try {
            // If beginSession throws, the outer catch logs it, and neither callback is notified.
            AirkanClientService.beginSession();
            if (callback2 != null) {
                try {
                    callback2.onProgress(0, -1);
                } catch (DeadObjectException e) {
                    Logger.warn(logTag, "sVideoServiceCallback dead:" + e.toString());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            if (callback3 != null) {
                try {
                    callback3.onProgress(0, -1);
                } catch (DeadObjectException e) {
                    Logger.warn(logTag, "sPhotoServiceCallback dead:" + e.toString());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Logger.debug(logTag, "service callback error." + e.toString());
            e.printStackTrace();
        }
    }
}
