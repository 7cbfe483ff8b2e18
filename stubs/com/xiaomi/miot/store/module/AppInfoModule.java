/* Stand-in for the MIOT store SDK (shop and payment; not served): only what the app calls. */
package com.xiaomi.miot.store.module;

public class AppInfoModule {
    public static String getAppVersion() {
        return "1.0";
    }

    public static String getIMEI() {
        return "";
    }
}
