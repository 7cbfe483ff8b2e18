/*
 * Wraps an already encoded MiracastCtrlData into a sendable packet by putting a 3-byte RCHeader,
 * with type 9 and the payload length, in front of its bytes. makePacket returns 0 and fills the
 * inherited data array on success. It returns -1 and leaves data untouched when the payload or its
 * bytes are null.
 */
package com.evlerio.remotecontroller.packet;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.protocol.ByteArrays;
import com.evlerio.airkan.protocol.Packet;

public class MiracastCtrlPacket extends Packet {

    /*
     * 0 1 2 3|0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ |Code
     * |Length | +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     */
    private MiracastCtrlData ctrlData = null;

    public MiracastCtrlPacket() {
        super();
    }

    /**
     * The do/while(false) block lets each failed check break straight to the return of -1.
     */
    public int makePacket(MiracastCtrlData ctrlData) {
        int ret = -1;

        do {
            if (ctrlData == null) {
                Logger.error("MiracastCtrlPacket", "Miracast control data is null.");
                break;
            }
            byte[] ctrlDataArray = ctrlData.getData();
            if (ctrlDataArray == null) {
                Logger.error("MiracastCtrlPacket", "Miracast control data is null.");
                break;
            }

            // The payload length is cast to short, so a 300-byte payload gives the header bytes 9,
            // 1, 44.
            short len = (short) ctrlDataArray.length;
            RCHeader rcHeader = new RCHeader((byte) 9, len);
            byte[] rcHeaderArray = rcHeader.getData();
            if (rcHeaderArray == null) {
                Logger.error("MiracastCtrlPacket", "Miracast control header is null");
                break;
            }

            data = ByteArrays.concat(rcHeaderArray, ctrlDataArray);
            ret = 0;
        } while (false);

        return ret;
    }
}
