/* Stand-in for the sign-in SDK's environment (com.xiaomi.passport, not served). */
package com.xiaomi.passport;

public class PassportEnvironment {
}
