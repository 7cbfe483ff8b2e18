/* Stand-in for the MIOT store SDK (shop and payment; not served): only what the app calls. */
package com.xiaomi.miot.store.utils;

public class MiotCookieManager {
    private static final MiotCookieManager INSTANCE = new MiotCookieManager();

    public static MiotCookieManager getInstance() {
        return INSTANCE;
    }

    public void removeAllCookies() {
    }
}
