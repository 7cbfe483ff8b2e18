/*
 * Frames input-method control data for sending and unpacks it on receipt. makePacket puts a 3-byte
 * RCHeader of type 8 in front of an RCInputCtrlData's encoded bytes and stores the result in the
 * inherited data array. parse drops the first 3 bytes, hands the rest to RCInputCtrlData.parse and
 * keeps the object for getImeData. parse returns the decoded control code when it lies in 1 to 7,
 * and -1 otherwise.
 */
package com.evlerio.remotecontroller.packet;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.protocol.ByteArrays;
import com.evlerio.airkan.protocol.Packet;

public class RCInputCtrlPacket extends Packet {

    private RCInputCtrlData imeData = null;

    public RCInputCtrlPacket() {
        super();
    }

    /**
     * A packet shorter than 3 bytes gives a negative size, and new byte[size] throws
     * NegativeArraySizeException.
     */
    public int parse(byte[] packet) {
        int ret = 0;

        do {
            if (packet == null) {
                Logger.warn("RCInputCtrlPacket", "Invalid packet");
                ret = -1;
                break;
            }

            // Remove header
            int size = packet.length - 3;
            byte[] bytes = new byte[size];
            System.arraycopy(packet, 3, bytes, 0, bytes.length);

            // imeData is replaced before parsing, so after a failed parse getImeData returns the
            // partly filled object, not the previous one.
            imeData = new RCInputCtrlData();
            if (imeData.parse(bytes) < 0) {
                Logger.error("RCInputCtrlPacket", "Parse IME control data failed.");
                ret = -1;
                break;
            }

            Logger.info("RCInputCtrlPacket", "Parse IME control data success");
            // Each code from 1 to 7 is returned as is, so callers can dispatch on the return
            // value. Any other code, including 0, maps to -1 even though imeData holds the parsed
            // fields.
            switch (imeData.getCode()) {
                case 1:
                    ret = 1;
                    break;
                case 2:
                    ret = 2;
                    break;
                case 3:
                    ret = 3;
                    break;
                case 4:
                    ret = 4;
                    break;
                case 5:
                    ret = 5;
                    break;
                case 6:
                    ret = 6;
                    break;
                case 7:
                    ret = 7;
                    break;
                default:
                    Logger.error("RCInputCtrlPacket", "Invalid IME control type");
                    ret = -1;
                    break;
            }
        } while (false);

        return ret;
    }

    /**
     * Returns 0 on success. It returns -1 when data or its encoded bytes are null, leaving this
     * packet's data unchanged.
     */
    public int makePacket(RCInputCtrlData data) {
        int ret = -1;

        do {
            if (data == null) {
                Logger.error("RCInputCtrlPacket", "IME control data is null.");
                break;
            }

            byte[] dataBytes = data.getData();
            if (dataBytes == null) {
                Logger.error("RCInputCtrlPacket", "IME control data is null.");
                break;
            }

            short len = (short) dataBytes.length;
            final RCHeader header = new RCHeader((byte) 8, len);
            byte[] headerBytes = header.getData();
            if (headerBytes == null) {
                Logger.error("RCInputCtrlPacket", "IME control header is null.");
                break;
            }

            // this.data is the inherited packet buffer; the parameter named data shadows it, so
            // the qualifier is required.
            this.data = ByteArrays.concat(headerBytes, dataBytes);
            Logger.info("RCInputCtrlPacket", "Make IME control packet success");
            ret = 0;
        } while (false);

        return ret;
    }

    public RCInputCtrlData getImeData() {
        return imeData;
    }
}
