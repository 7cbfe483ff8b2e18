package com.evlerio.airkan.protocol;

/** Joins byte arrays; null arguments are skipped. */
public class ByteArrays {

    public static byte[] concat(byte[]... arrays) {
        int length = 0;
        for (byte[] a : arrays) {
            if (a != null) {
                length += a.length;
            }
        }
        byte[] result = new byte[length];
        int pos = 0;
        for (byte[] a : arrays) {
            if (a != null) {
                System.arraycopy(a, 0, result, pos, a.length);
                pos += a.length;
            }
        }
        return result;
    }
}
