/*
 * Process-wide static switch, false by default, that any caller may set.
 */
package com.xiaomi.mitv.rpc.proxy;

public class DebugFlags {
    public static boolean enabled = false;
}
