/*
 * Interprets a received version frame: it parses the frame and, for a version response (code 2),
 * logs the server's result and passes the response text to SDPFindDevice. Returns 2 when a
 * response was handled, and -1 for a parse error or any other code.
 */
package com.evlerio.mdnssd.listener;

import com.evlerio.airkan.protocol.VersionData;
import com.evlerio.airkan.protocol.VersionPacket;
import com.evlerio.airkan.common.Logger;

public class SdpVersionHandler {

    private static String TAG = "SDPVersionHandler";

    public static int handleVersion(byte[] packet) {
        int ret = -1;
        VersionPacket aVersionTmp = new VersionPacket();
        int code = aVersionTmp.parse(packet);
        if (code < 0) {
            Logger.debug(TAG, "parse version packet error.");
        } else {
            // Only the low byte of the parse code is compared, so a code whose low byte is 2 is
            // treated as a response.
            switch ((byte) code) {
                case 2:
                    {
                        Logger.debug(TAG, "to process version response");
                        VersionData version = aVersionTmp.getData3();
                        Logger.debug(
                                TAG,
                                "version:0x"
                                        + Integer.toHexString(version.getInfo().getCode())
                                        + " response:"
                                        + (int) version.getResult());

                        int result = version.getResult();
                        // A result other than 1 only adds a warning and a call to onUnsupported();
                        // the text is still forwarded and 2 is still returned.
                        if (1 != result) {
                            Logger.warn(TAG, "version not supported");
                            onUnsupported();
                        }

                        SDPFindDevice.onServicesReceived(version.getText());
                        ret = 2;

                        break;
                    }
                default:
                    {
                        Logger.debug(TAG, "invalid code");
                        ret = -1;
                        break;
                    }
            }
        }

        return ret;
    }

    private static void onUnsupported() {}
}
