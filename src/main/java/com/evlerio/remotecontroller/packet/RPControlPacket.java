/*
 * Frames an RpControlData payload by putting a 3-byte RCHeader of type 7 in front of its encoded
 * bytes and storing the result in the inherited data array. makePacket returns 0 on success. It
 * returns -1 when the payload or its bytes are null, leaving data as it was.
 */
package com.evlerio.remotecontroller.packet;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.protocol.ByteArrays;
import com.evlerio.airkan.protocol.Packet;
import com.evlerio.airkan.protocol.RpControlData;

public class RPControlPacket extends Packet {

    private RpControlData rpData = null;

    public RPControlPacket() {
        super();
    }

    public int makePacket(RpControlData data) {

        int ret = -1;

        do {
            // A null payload is logged at info level, unlike the other failures, but still returns
            // -1.
            if (data == null) {
                Logger.info("RPControlPacket", "RP control data is null.");
                break;
            }
            byte[] dataArray = data.getData();
            if (dataArray == null) {
                Logger.error("RPControlPacket", "RP control data is null.");
                break;
            }

            // A 20-byte payload produces the header bytes 7, 0, 20.
            short len = (short) dataArray.length;
            RCHeader rcHeader = new RCHeader((byte) 7, len);
            byte[] rcHeaderArray = rcHeader.getData();
            if (rcHeaderArray == null) {
                Logger.error("RPControlPacket", "RP header is null");
                break;
            }

            this.data = ByteArrays.concat(rcHeaderArray, dataArray);
            Logger.debug("RPControlPacket", "Make RP control packet success");
            ret = 0;
        } while (false);

        return ret;
    }
}
