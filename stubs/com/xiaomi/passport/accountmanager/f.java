/* Stand-in for the sign-in SDK's local account manager (obfuscated com.xiaomi.passport.accountmanager.f
 * in the SDK, not served): no account server is reached. addAccount (the 7-argument a) signs in
 * the stand-in's one account; getAuthToken answers "token,security" for it; removeAccount signs
 * it out. Only the members AccountHelper calls. */
package com.xiaomi.passport.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.concurrent.TimeUnit;

public class f {
    /** A Xiaomi account's name is its numeric user id (the screenshot feed reads it as one). */
    public static final String ACCOUNT_NAME = "1001";
    private static f instance;
    private static Account account;

    public static synchronized f a(Context context) {
        if (instance == null) instance = new f();
        return instance;
    }

    /** Loads the local account (nothing to load here). */
    public void c() {
    }

    /** The signed-in local account, or null. */
    public Account d() {
        return account;
    }

    /** removeAccount */
    public AccountManagerFuture<Boolean> a(Account acc, AccountManagerCallback<Boolean> callback, Handler handler) {
        account = null;
        return done(Boolean.TRUE, callback);
    }

    /** invalidateAuthToken */
    public void a(String accountType, String token) {
    }

    /** getAuthToken */
    public AccountManagerFuture<Bundle> a(Account acc, String tokenType, Bundle options, boolean notify,
                                          AccountManagerCallback<Bundle> callback, Handler handler) {
        return done(token(acc, tokenType), callback);
    }

    /** getAuthToken from an activity */
    public AccountManagerFuture<Bundle> a(Account acc, String tokenType, Bundle options, Activity activity,
                                          AccountManagerCallback<Bundle> callback, Handler handler) {
        return done(token(acc, tokenType), callback);
    }

    /** addAccount: signs the stand-in's account in */
    public AccountManagerFuture<Bundle> a(String accountType, String tokenType, String[] features, Bundle options,
                                          Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        account = new Account(ACCOUNT_NAME, accountType);
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        result.putString(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT_NAME);
        return done(result, callback);
    }

    private static Bundle token(Account acc, String tokenType) {
        Bundle result = new Bundle();
        if (acc != null && acc.equals(account)) {
            result.putString(AccountManager.KEY_AUTHTOKEN, "standin-token-" + tokenType + ",standin-security");
        }
        return result;
    }

    private static <T> AccountManagerFuture<T> done(final T value, AccountManagerCallback<T> callback) {
        AccountManagerFuture<T> future = new AccountManagerFuture<T>() {
            public boolean cancel(boolean b) { return false; }
            public boolean isCancelled() { return false; }
            public boolean isDone() { return true; }
            public T getResult() { return value; }
            public T getResult(long timeout, TimeUnit unit) { return value; }
        };
        if (callback != null) callback.run(future);
        return future;
    }
}
