/*
 * Serializes a one-byte code and an optional string into the inherited data array, as the code, a
 * 4-byte big-endian length, then the string's bytes. The two-argument constructor encodes at once;
 * the no-argument one leaves data unset.
 */
package com.evlerio.remotecontroller.packet;

import android.util.Log;

import com.evlerio.airkan.protocol.Packet;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MiracastCtrlData extends Packet {

    private byte code;
    private String text;

    public MiracastCtrlData() {

    }

    public MiracastCtrlData(int code, String text) {
        this.code = (byte) code;
        this.text = text;

        encode();
    }

    /**
     * A null text writes length 0, so null and empty text give the same 5 bytes. Text over 507
     * encoded bytes overflows the 512-byte buffer, and put throws BufferOverflowException.
     */
    public void encode() {
        final ByteBuffer buffer = ByteBuffer.allocate(512);
        ((Buffer) buffer).clear();

        buffer.put(code);
        if (text != null) {
            byte[] bytes = text.getBytes();
            buffer.putInt(bytes.length);
            buffer.put(bytes);
        } else {
            buffer.putInt(0);
        }

        ((Buffer) buffer).flip();
        data = new byte[buffer.limit()];
        buffer.get(data, 0, buffer.limit());
        Log.i("MiracastCtrlData", "Make Miracast control data success");
    }
}
