/*
 * Builds a release message into the inherited data field: an RCHeader of type 4 declaring a length
 * of 1, followed by the single reason byte. Returns 0 on success or -1 when the header yields no
 * bytes.
 */
package com.evlerio.airkan.protocol;

import com.evlerio.airkan.common.Logger;
import com.evlerio.remotecontroller.packet.RCHeader;

public class ReleasePacket extends Packet {
    private String tag = "RelPkt";

    public int makeReleasePacket(byte reason) {
        int ret = 0;

        byte[] dataBytes = new byte[1];
        dataBytes[0] = reason;
        short dataLength = (short) dataBytes.length;
        RCHeader header = new RCHeader((byte) 4, dataLength);
        byte[] airkanHeader = header.getData();
        if (airkanHeader == null) {
            Logger.error(tag, "airkan header is null");
            ret = -1;
        } else {
            data = ByteArrays.concat(airkanHeader, dataBytes);
            Logger.debug(tag, "make release packet success");
        }
        return ret;
    }

}
