package com.xiaomi.mitv.rpc.proxy;

/**
 * Hold timeout configuration for a proxy.
 *
 */
public class TimeoutConfig {

    /**
     * Static: every proxy built overwrites it, and the last one wins.
     */
    private static long timeout = 0;

    public static long getTimeout() {
        return timeout;
    }

    static void setTimeout(long timeout) {
        TimeoutConfig.timeout = timeout;
    }
}
