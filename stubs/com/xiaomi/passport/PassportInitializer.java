/* Stand-in for the sign-in SDK's start-up (com.xiaomi.passport, not served): keeps the environment. */
package com.xiaomi.passport;

public class PassportInitializer {
    private static PassportEnvironment environment;

    public static void init(PassportEnvironment env) {
        environment = env;
    }

    public static boolean isInitialized() {
        return environment != null;
    }
}
