/*
 * Wraps a byte array by reference; empty() gives a zero-length payload rather than null.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel;

public class BytePayload {
    private byte[] bytes;

    public BytePayload(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public static BytePayload empty() {
        return new BytePayload(new byte[0]);
    }
}
