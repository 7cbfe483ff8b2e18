package com.xiaomi.mitv.socialtv.common.util;

/**
 * Writes bytes as lower-case hex text (digests and signatures).
 */
public class ByteEncoder {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String encode(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return sb.toString();
    }
}
