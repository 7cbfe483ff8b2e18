/* Stand-in for the account SDK's service token ("authToken,security"; not served). */
package com.xiaomi.accountsdk.account.data;

public class ExtendedAuthToken {
    public final String authToken;
    public final String security;

    private ExtendedAuthToken(String authToken, String security) {
        this.authToken = authToken;
        this.security = security;
    }

    public static ExtendedAuthToken parse(String token) {
        if (token == null) return null;
        int comma = token.indexOf(',');
        if (comma <= 0 || comma == token.length() - 1) return null;
        return new ExtendedAuthToken(token.substring(0, comma), token.substring(comma + 1));
    }
}
