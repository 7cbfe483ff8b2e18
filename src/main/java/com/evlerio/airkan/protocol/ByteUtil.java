/*
 * Converts between Java primitives and big-endian byte arrays, most significant byte first, for
 * the protocol's packet classes. Floats travel as their raw IEEE 754 bit pattern through the int
 * helpers, so a float takes four bytes. The integer decoders need an array of exactly the type's
 * width and return -1 otherwise instead of throwing.
 */
package com.evlerio.airkan.protocol;

public class ByteUtil {

    public static byte[] longToBytes(long x) {
        byte b[] = new byte[8];
        // Each shift moves the wanted byte into the low eight bits, and the cast keeps only those,
        // so 0x0102030405060708L becomes {1, 2, 3, 4, 5, 6, 7, 8}.
        b[0] = (byte) ((x >> 56) & 0xff);
        b[1] = (byte) ((x >> 48) & 0xff);
        b[2] = (byte) ((x >> 40) & 0xff);
        b[3] = (byte) ((x >> 32) & 0xff);
        b[4] = (byte) ((x >> 24) & 0xff);
        b[5] = (byte) ((x >> 16) & 0xff);
        b[6] = (byte) ((x >> 8) & 0xff);
        b[7] = (byte) (x & 0xff);
        return b;
    }

    public static long bytesToLong(byte[] b) {
        if (b.length != 8) {
            return -1;
        }
        // Masking each byte with 0xff before widening stops a negative byte from sign-extending
        // over the bits already shifted in.
        return ((((((((long) b[0] & 0xff) << 8 | (long) b[1] & 0xff) << 8
                | (long) b[2] & 0xff) << 8 | (long) b[3] & 0xff) << 8
                | (long) b[4] & 0xff) << 8 | (long) b[5] & 0xff) << 8
                | (long) b[6] & 0xff) << 8 | (long) b[7] & 0xff;
    }

    public static byte[] intToBytes(int x) {
        byte[] b = new byte[4];
        b[0] = (byte) ((x >> 24) & 0xff);
        b[1] = (byte) ((x >> 16) & 0xff);
        b[2] = (byte) ((x >> 8) & 0xff);
        b[3] = (byte) (x & 0xff);
        return b;
    }

    public static float bytesToFloat(byte[] b) {
        return Float.intBitsToFloat(bytesToInt(b));
    }

    public static byte[] floatToBytes(float value) {
        return intToBytes(Float.floatToIntBits(value));
    }

    public static int bytesToInt(byte[] b) {
        if (b.length != 4) {
            return -1;
        }
        return (((b[0] & 0xff) << 8 | b[1] & 0xff) << 8
                | b[2] & 0xff) << 8 | b[3] & 0xff;
    }

    public static byte[] shortToBytes(short x) {
        byte[] b = new byte[2];
        b[0] = (byte) ((x >> 8) & 0xff);
        b[1] = (byte) (x & 0xff);
        return b;
    }

    public static short bytesToShort(byte[] b) {
        if (b.length != 2) {
            return -1;
        }
        // b[0] is left unmasked because the cast to short drops its sign-extended upper bits;
        // {0x01, 0x2C} gives 300 and {0xFF, 0xFF} gives -1.
        return (short) ((b[0] << 8) | (short) b[1] & 0xff);
    }

}
