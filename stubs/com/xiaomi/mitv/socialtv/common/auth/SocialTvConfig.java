/*
 * Stand-in for the account SDK's social-TV sign-in (account code that can't be had here): one
 * signed-in Xiaomi account whose service token and security key it hands out, the same for every
 * service id. The cloud stand-in knows this account (stubs/standin/cloud/data/video.json).
 */
package com.xiaomi.mitv.socialtv.common.auth;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;

public class SocialTvConfig {

    public interface AccountCallback {
        void onAccountResult(Account account);

        void onAccountError(int code, String msg);
    }

    static final String USER_ID = "20001";
    static final String SERVICE_TOKEN = "standin-service-token";
    static final String SECURITY_KEY = "standin-sec-key1";

    private static SocialTvConfig instance;

    public SocialTvConfig(Context context) {
    }

    public static synchronized SocialTvConfig getInstance(Context context) {
        if (instance == null) {
            instance = new SocialTvConfig(context);
        }
        return instance;
    }

    public String getUserId() {
        return USER_ID;
    }

    public AuthToken getServiceToken(String sid) {
        return AuthToken.create(SERVICE_TOKEN, SECURITY_KEY);
    }

    public AuthToken getServiceTokenForActivity(String sid, Activity activity) {
        return getServiceToken(sid);
    }

    public void invalidateServiceToken(String tokenString) {
    }

    public void login(Activity activity, AccountCallback callback) {
        callback.onAccountResult(new Account(USER_ID, "com.xiaomi"));
    }
}
