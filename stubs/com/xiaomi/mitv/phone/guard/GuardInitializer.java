/* Stand-in for the maker's guard SDK (process guard started from the launcher activity; not
 * served): start() only records that it was called. */
package com.xiaomi.mitv.phone.guard;

import android.content.Context;

public class GuardInitializer {
    private static volatile boolean started;

    public static void start(Context context, Object options, int flags) {
        started = true;
    }
}
