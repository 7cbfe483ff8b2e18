package com.evlerio.airkan.protocol;

/**
 * Base of the Airkan and RC packets and payloads: the encoded bytes, plus the
 * parse/make steps that the media payloads override.
 */
public class Packet {

    protected byte[] data = null;

    public byte[] getData() {
        return data;
    }

    public int parseFull(byte[] data) {
        return -1;
    }

    public byte[] makeFullData() {
        return data;
    }

    public int parseBasic(byte[] data) {
        return -1;
    }

    public byte[] makeBasicData() {
        return data;
    }
}
