/* Stand-in for the sign-in SDK's registration of the app's account listener (obfuscated
 * com.xiaomi.passport.e in the SDK, not served): a(listener) keeps it. */
package com.xiaomi.passport;

import com.xiaomi.passport.b.c_2;

public class e_2 {
    private static c_2 listener;

    public static void a(c_2 l) {
        listener = l;
    }
}
