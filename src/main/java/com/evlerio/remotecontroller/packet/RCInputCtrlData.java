/*
 * Encodes and decodes input-method control data laid out as a one-byte code, a 4-byte big-endian
 * text length, and the text bytes. The two-argument constructor encodes immediately into the
 * inherited data array. parse fills code and text from received bytes, and RCInputCtrlPacket calls
 * it after stripping the RC header.
 */
package com.evlerio.remotecontroller.packet;

import android.util.Log;

import com.evlerio.airkan.protocol.Packet;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class RCInputCtrlData extends Packet {

    private String text = null;
    private byte code;

    public RCInputCtrlData() {

    }

    public RCInputCtrlData(int code, String text) {
        this.code = (byte) code;
        this.text = text;

        encode();
    }

    /**
     * Returns 0 or -1. An array shorter than 5 bytes makes the buffer reads throw, which is caught
     * and reported as -1.
     */
    public int parse(byte[] packet) {
        int ret = 0;

        do {
            if (packet == null) {
                Log.w("RCInputCtrlData", "Parse IME control data failed.");
                ret = -1;
                break;
            }

            final ByteBuffer buffer = ByteBuffer.wrap(packet);
            ((Buffer) buffer).clear();

            try {
                code = buffer.get();
                int size = buffer.getInt();
                // A length of zero, a negative length, or one reaching past the array leaves text
                // null without failing. Code 2 with text "hi" arrives as 7 bytes and yields "hi".
                if (size > 0 && (size + 5) <= packet.length) {
                    text = new String(packet, 5, size);
                } else {
                    text = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("RCInputCtrlData", "Parse IME control data failed!");
                ret = -1;
                break;
            }

            Log.i("RCInputCtrlData", "Parse IME control data success");
        } while (false);

        return ret;
    }

    /**
     * Writes the same layout that parse reads. Text over 1019 encoded bytes overflows the
     * 1024-byte buffer, and put throws BufferOverflowException.
     */
    public void encode() {
        final ByteBuffer buffer = ByteBuffer.allocate(1024);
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
        Log.i("RCInputCtrlData", "Make IME control data success");
    }

    public byte getCode() {
        return code;
    }

    public String getText() {
        return text;
    }
}
