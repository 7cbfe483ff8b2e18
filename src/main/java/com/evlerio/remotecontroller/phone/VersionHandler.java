/*
 * Parses a version packet and acts only on response code 2. It logs the reported protocol code in
 * hex together with the result. When the result is anything but 1, it reports onStatusChanged(0,
 * -1) to the video service callback. Any other command or a parse failure returns -1, and a
 * response returns 2 even when the version is rejected.
 */
package com.evlerio.remotecontroller.phone;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.protocol.VersionData;
import com.evlerio.remotecontroller.packet.VersionPacket;
import com.evlerio.remotecontroller.phone.callback.RcServiceCallback;

public class VersionHandler {

    private static String logTag = "VersionHandler";

    public static int handleVersionPacket(byte[] packet) {

        VersionPacket vsnPacket = new VersionPacket();
        int cmd;

        cmd = vsnPacket.parse(packet);
        if(cmd < 0) {
            Logger.debug(logTag, "parse version packet error.");
            return -1;
        }
        // Narrowed to a byte, so only the low 8 bits of the parse result choose the case.
        switch ((byte) cmd) {
            case 2: // response

                Logger.debug(logTag, "to process version response");

                VersionData versionData = vsnPacket.getVersionData();
                Logger.debug(logTag, "version:0x" + Integer.toHexString(versionData.getInfo().getCode())
                        + " response:" + versionData.getResult());

                // 1 means the version is supported
                if (1 != versionData.getResult()) {
                    Logger.warn(logTag, "version not supported");
                    notifyVersionMismatch();
                }

                return 2;

            default:
                Logger.debug(logTag, "invalid code");
                return -1;
        }
    }

    private static void notifyVersionMismatch() {

        // Unlike the other handlers, a dead callback is only logged here, and ClientThread's
        // shared field is left set.
        RcServiceCallback callback = ClientThread.videoServiceCallback;

        if(null != callback) {

            try {

                callback.onStatusChanged(0, -1);

            } catch (DeadObjectException e) {
                Logger.warn(logTag, "sVideoServiceCallback dead:" + e.toString());
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch(Exception e) {
                Logger.debug(logTag, "service callback error." + e.toString());
                e.printStackTrace();
            }
        }
    }
}
