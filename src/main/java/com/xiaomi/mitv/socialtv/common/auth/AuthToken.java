package com.xiaomi.mitv.socialtv.common.auth;

/**
 * A service token and its security key ("token,key" in the account's text form).
 * {@link #secret} and {@link #key} are the same value.
 */
public class AuthToken {

    public final String token;
    public final String secret;
    public final String key;
    private long expireTime;

    private AuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
        this.key = secret;
    }

    public static AuthToken create(String token, String secret) {
        return new AuthToken(token, secret);
    }

    /** Parses the account's "token,key" text; null when it is not that. */
    public static AuthToken parse(String text) {
        if (text == null) {
            return null;
        }
        int comma = text.indexOf(',');
        if (comma < 0) {
            return null;
        }
        return new AuthToken(text.substring(0, comma), text.substring(comma + 1));
    }

    public String getTokenString() {
        return token + "," + secret;
    }

    public String getTokenInfo() {
        return "token(" + (token == null ? 0 : token.length()) + " chars), expires " + expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    @Override
    public String toString() {
        return "AuthToken{" + getTokenInfo() + "}";
    }
}
