package com.evlerio.airkan.protocol;

import com.evlerio.airkan.common.Logger;

public class PlayCtrlHeader extends Packet {
    /*
     * Layout (7 bytes), as SendKeyHeader: code (1 byte), id (4 bytes,
     * big-endian), length (2 bytes, big-endian).
     */

    private String tag = "PlayCtrlHeader";
    private byte code = 0;
    private short length = 0;
    private int id = 0;

    private static int idCounter = 0;

    // a new request: takes the next id and records it for the response
    public PlayCtrlHeader(byte code, short length) {
        this(++idCounter, code, length);
        PlayCtrlIdList.setId(code, id);
    }

    // a packet answering the request with the given id
    public PlayCtrlHeader(int sequence, byte code, short length) {
        this.code = code;
        this.length = length;
        this.id = sequence;

        data = new byte[7];
        data[0] = this.code;
        data[1] = (byte) ((id >> 24) & 0xff);
        data[2] = (byte) ((id >> 16) & 0xff);
        data[3] = (byte) ((id >> 8) & 0xff);
        data[4] = (byte) (id & 0xff);
        data[5] = (byte) ((this.length >> 8) & 0xff);
        data[6] = (byte) (this.length & 0xff);
    }

    public PlayCtrlHeader(byte[] bytes) {
        if (bytes.length != 7) {
            Logger.error(tag, "Length is not correct");
        } else {
            data = bytes.clone();
            code = data[0];
            id = ((data[1] & 0xff) << 24) | ((data[2] & 0xff) << 16)
                    | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
            length = (short) (((data[5] & 0xff) << 8) | (data[6] & 0xff));
        }
    }

    public byte getCode() {
        return code;
    }

    public int getId() {
        return id;
    }

    public short getLength() {
        return length;
    }
}
