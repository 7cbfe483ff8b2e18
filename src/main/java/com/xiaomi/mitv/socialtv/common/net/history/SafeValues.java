/*
 * Null helpers: orEmpty maps null to "", and sizeOf maps a null array to -1.
 */
package com.xiaomi.mitv.socialtv.common.net.history;

class SafeValues {

    static String orEmpty(String orig) {
        return orig == null ? "" : orig;
    }

    static int sizeOf(Object[] values) {
        return values == null ? -1 : values.length;
    }
}
