/* Stand-in for React Native (an AAR with native code, not usable here): only what AppStoreApiManager
 * calls. No JavaScript runs; the context is "created" at once, so the store starts as far as the
 * app code goes. */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;

public class ReactContext extends ContextWrapper {
    public ReactContext(Context base) {
        super(base);
    }

    /** A JS module whose calls go nowhere (no JavaScript runs here). */
    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> null);
    }
}
