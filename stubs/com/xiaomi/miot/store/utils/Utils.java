/* Stand-in for the MIOT store SDK (shop and payment; not served): only what the app calls. */
package com.xiaomi.miot.store.utils;

import android.content.Context;
import android.os.Build;

public class Utils {
    /** The React Native store needs Android 4.1 or newer. */
    public static boolean isVersionSupport(Context context) {
        return Build.VERSION.SDK_INT >= 16;
    }
}
