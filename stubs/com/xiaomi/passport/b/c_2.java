/* Stand-in for the sign-in SDK's account-UI listener (obfuscated com.xiaomi.passport.b.c in the
 * SDK, not served): only the members that AccountHelper.DefaultAccountListener implements. */
package com.xiaomi.passport.b;

import android.accounts.Account;
import android.content.Intent;

public interface c_2 {
    boolean a(Account account);

    void f();

    boolean a();

    int b();

    int c();

    boolean a(int titleRes);

    Intent d();

    Intent e();
}
