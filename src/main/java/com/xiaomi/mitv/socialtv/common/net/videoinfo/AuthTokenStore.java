package com.xiaomi.mitv.socialtv.common.net.videoinfo;

import android.content.Context;
import android.content.SharedPreferences;

import com.xiaomi.mitv.socialtv.common.auth.AuthToken;

/**
 * Keeps the video service's token between runs, until it expires.
 */
final class AuthTokenStore {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("video_auth_token", Context.MODE_PRIVATE);
    }

    static boolean hasToken(Context context) {
        SharedPreferences prefs = prefs(context);
        return prefs.contains("token") && prefs.getLong("expire", 0) > System.currentTimeMillis();
    }

    static AuthToken readToken(Context context) {
        SharedPreferences prefs = prefs(context);
        AuthToken token = AuthToken.parse(prefs.getString("token", null));
        if (token != null) {
            token.setExpireTime(prefs.getLong("expire", 0));
        }
        return token;
    }

    static void writeToken(Context context, AuthToken token) {
        prefs(context).edit()
                .putString("token", token.getTokenString())
                .putLong("expire", token.getExpireTime())
                .apply();
    }
}
