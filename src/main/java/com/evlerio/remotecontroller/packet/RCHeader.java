/*
 * Builds the 3-byte header that each packet built in this package starts with: a type code byte
 * followed by a 2-byte length, high byte first.
 */
package com.evlerio.remotecontroller.packet;

import com.evlerio.airkan.protocol.Packet;

public class RCHeader extends Packet {

    private String tag = "RCHeader";

    private byte code = 0;
    private short length = 0;

    /*
     * Data Format: 3Bytes 0 1 2 3|0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2
     * 3 4 5 6 7 8 9 0 1 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-
     * +-+-+-+ |Code |Length |Data | . | . | +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * -+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     */

    public RCHeader(byte code, short length) {
        this.code = code;
        this.length = length;

        data = new byte[3];
        data[0] = this.code;
        // Division and remainder by 256 split the length into high and low bytes, so 300 gives 1
        // and 44.
        data[1] = (byte) (this.length / 256);
        data[2] = (byte) (this.length % 256);
    }
}
