/*
 * Wraps the data region's bytes; getBytes never returns null, substituting an empty array, and
 * otherwise returns the held array itself.
 */
package com.xiaomi.mitv.protocol.message;

final class Payload {
    private byte[] bytes;

    Payload(byte[] bytes) {
        this.bytes = bytes;
    }

    byte[] getBytes() {
        return bytes == null ? new byte[0] : bytes;
    }

    static Payload empty() {
        return new Payload(new byte[0]);
    }

}
