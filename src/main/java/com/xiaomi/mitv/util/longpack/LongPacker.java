/*
 * packToLong puts x in the high 32 bits and y in the low 32, masking y so a negative y cannot
 * sign-extend over x. unpackToPair returns the halves in that order, so (1920, 1080) round-trips
 * unchanged.
 */
package com.xiaomi.mitv.util.longpack;

import android.util.Pair;

import com.xiaomi.mitv.socialtv.common.util.TypeConverter;

public class LongPacker {
    public static Pair<Integer, Integer> unpackToPair(long packedData) {
        Integer height = Integer.valueOf((int) ((packedData >> 32) & -1));
        Integer width = Integer.valueOf((int) (packedData & -1));
        return new Pair<>(height, width);
    }

    public static long packToLong(int x, int y) {
        return ((long) x << 32) | (((long) y) & 0xFFFFFFFFL);
    }

    public static String bytesToText(byte[] data) {
        return TypeConverter.bytesToString(data);
    }
}
