package com.xiaomi.mitv.http;

import android.content.Context;

/**
 * Creates the response cache of {@link com.xiaomi.mitv.net.NetExecutor}.
 */
public class CacheFactory {

    public static HttpCache create(Context context, int maxBytes) {
        return new HttpCache(maxBytes);
    }
}
