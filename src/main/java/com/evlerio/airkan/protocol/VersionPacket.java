/*
 * Wraps a VersionData payload in a version message of 3 outer header bytes, a one-byte code, then
 * the payload. parse reads the code at offset 3, hands the rest to the matching VersionData parser
 * and keeps that instance for getData3. makeVersionPacket goes the other way through buildPacket,
 * which prefixes an RCHeader of type 10.
 */
package com.evlerio.airkan.protocol;

import com.evlerio.airkan.common.Logger;
import com.evlerio.remotecontroller.packet.RCHeader;

public class VersionPacket extends Packet {
    private String tag = "VersionPacket";

    private VersionData data3 = null;

    public int parse(byte[] recvData) {
        int ret = -1;

        // The outer header and the code byte must both be present; a message of exactly 4 bytes
        // gives an empty payload, which both parsers accept.
        if (recvData == null || recvData.length < 3 + 1) {
            Logger.warn(tag, "invalid packet");

            return ret;
        }

        byte[] verHeader = new byte[1];
        System.arraycopy(recvData, 3, verHeader, 0, 1);

        byte code = verHeader[0];

        // The payload is everything after the code byte; no declared length from the header is
        // used.
        int length = recvData.length - 3 - 1;

        // Code 1 is decoded by parseVersion and code 2 by parseVersionResult; each returns its
        // code on success, and any other code gives -1.
        switch (code) {
            case 1:
                Logger.debug(tag, "to parse ver");
                byte[] data = new byte[length];
                System.arraycopy(recvData, 3 + 1, data, 0, data.length);
                data3 = new VersionData();
                ret = data3.parseVersion(data);
                if (ret < 0) {
                    Logger.debug(tag, "parse version data failed.");
                } else {
                    ret = 1;
                }
                break;
            case 2:
                Logger.debug(tag, "to parse ver res");
                data = new byte[length];
                System.arraycopy(recvData, 3 + 1, data, 0, data.length);
                data3 = new VersionData();
                ret = data3.parseVersionResult(data);
                if (ret < 0) {
                    Logger.debug(tag, "parse version res failed.");
                } else {
                    ret = 2;
                }
                break;
            default:
                Logger.error(tag, "invalid code");
                break;
        }

        return ret;

    }

    public VersionData getData3() {
        return data3;
    }

    public int makeVersionPacket(VersionData data3) {
        int ret = 0;

        ret = buildPacket(data3, (byte) 1);
        Logger.debug(tag, "make version packet success");

        return ret;
    }

    /**
     * The RCHeader length counts the code byte plus the payload, so a 10-byte VersionData gives
     * 11. A null data3 sends only the code, while a VersionData with no encoded bytes returns -1.
     */
    private int buildPacket(VersionData data3, byte code) {
        int ret = 0;

        short length = 0;
        byte[] dataBytes = null;
        if (data3 != null) {
            dataBytes = data3.getData();
            if (dataBytes == null) {
                Logger.error(tag, "data is null");
                return -1;
            }
            length = (short) dataBytes.length;
        }

        byte[] verHeader = new byte[1];
        verHeader[0] = code;
        short totalLength = (short) (length + verHeader.length);

        RCHeader header = new RCHeader((byte) 10, totalLength);
        byte[] airkanHeader = header.getData();
        if (airkanHeader == null) {
            Logger.error(tag, "airkan header is null");
            ret = -1;
        } else {
            if (length == 0) {
                this.data = ByteArrays.concat(airkanHeader, verHeader);
            } else {
                this.data = ByteArrays.concat(airkanHeader, verHeader, dataBytes);
            }
            Logger.debug(tag, "make version packet success");
        }

        return ret;
    }
}
