/*
 * Builds or reads the 7-byte key header. The building constructor stamps each header with the next
 * id from a counter shared by all instances and records the code and id with KeyIndexTable. The
 * array constructor pulls code, id and length back out of received bytes for the getters.
 */
package com.evlerio.remotecontroller.packet;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.protocol.Packet;

public class SendKeyHeader extends Packet {
    /*
     * Layout (7 bytes): code (1 byte), id (4 bytes, big-endian),
     * length (2 bytes, big-endian).
     */

    private String tag = "SendKeyHeader";
    private byte code = 0;
    private short length = 0;
    private int id = 0;

    /**
     * Static, so ids increase across every header built in the process, starting at 1. The int
     * wraps to negative after Integer.MAX_VALUE.
     */
    private static int idCounter = 0;

    public SendKeyHeader(byte code, short length) {
        Logger.debug(tag, "code:" + code + " length:" + length);

        this.code = code;
        this.length = length;
        idCounter++;
        id = idCounter;

        data = new byte[7];
        data[0] = this.code;
        // Shifting and masking write id high byte first, so id 258 gives 0, 0, 1, 2.
        data[1] = (byte) ((id >> 24) & 0x000000ff);
        data[2] = (byte) ((id >> 16) & 0x000000ff);
        data[3] = (byte) ((id >> 8) & 0x000000ff);
        data[4] = (byte) (id & 0x000000ff);
        data[5] = (byte) ((this.length >> 8) & 0x00ff);
        data[6] = (byte) (this.length & 0x00ff);
        Logger.debug(tag, "add id[" + id + "] for code[" + code + "]");

        KeyIndexTable.setKeyId(code, id);
    }

    /**
     * A length other than 7 is logged and leaves code, id and length at 0.
     */
    public SendKeyHeader(byte[] data) {
        if (data.length != 7) {
            Logger.error(tag, "Length is not correct");
        } else {
            data = data.clone();
            code = data[0];
            // Rebuilds the big-endian id one byte at a time. Masking each byte with 0xff keeps
            // sign extension out of the result, so 0, 0, 1, 2 gives 258.
            id = data[1] & 0x00ff;
            id = (id << 8) & 0x0000ff00 | data[2] & 0x00ff;
            id = (id << 8) & 0x00ffff00 | data[3] & 0x00ff;
            id = (id << 8) & 0xffffff00 | data[4] & 0x00ff;
            // data[5] is sign-extended here, but the 0xff00 mask below drops the extra bits, so
            // 0x01, 0x2C gives 300.
            length = data[5];
            length = (short) (((length << 8) & 0xff00) | (data[6] & 0x00ff));
            Logger.debug(tag, "code:" + code + " length:" + length + " id:" + id);
        }
    }

    public int getId() {
        return id;
    }

    public short getLength() {
        return length;
    }

    public byte getCode() {
        return code;
    }
}
