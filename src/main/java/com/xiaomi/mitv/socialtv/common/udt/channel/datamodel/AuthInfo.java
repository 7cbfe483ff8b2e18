/*
 * Holds a token, a security value and the separator that joins them, and reads one in either by
 * splitting a joined string or from a JSON object; toJSONObject writes it back out. A failed parse
 * never throws; it yields an instance whose three fields are all null, so callers must check the
 * getters for null. Equality and hashing look only at the token and the security value, so two
 * instances that differ only in separator are equal.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel.datamodel;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthInfo extends ReturnDataModel {
    public static final String JSON_KEY_AUTH_TOKEN = "token";
    public static final String JSON_KEY_SECURITY = "key";
    public static final String JSON_KEY_SEPARATOR = "separator";

    private final String authToken;
    private final String security;
    private final String separator;  // store the separator we used for serialization

    private AuthInfo(String authToken, String security, String separator) {
        this.authToken = authToken;
        this.security = security;
        this.separator = separator;
    }

    /**
     * Stores the values as given, with no check for null or empty.
     */
    public static AuthInfo build(String authToken, String security, String separator) {
        return new AuthInfo(authToken, security, separator);
    }

    // input is authToken+separator+security, and create a new authInfo
    // if input or separator is empty, or input is malformed, then create a empty authInfo
    public static AuthInfo parse(String input, String separator) {
        AuthInfo ai;
        if (TextUtils.isEmpty(input) || TextUtils.isEmpty(separator)) {
            ai = newEmptyAuth();
        } else {
            // split treats the separator as a regular expression and drops trailing empty pieces.
            // With ":" the input "tok:sec" gives ["tok","sec"], while "tok:sec:x" gives three
            // pieces and "tok:" gives one, and both fall to the empty instance below.
            String[] values = input.split(separator);
            if (values.length != 2) {
                ai = newEmptyAuth();
            } else {
                ai = new AuthInfo(values[0], values[1], separator);  // the separator we'll store
            }
        }
        return ai;
    }

    public static AuthInfo parse(JSONObject obj) {
        if (null == obj) {
            return newEmptyAuth();
        } else {
            try {
                // Each getString throws on a missing key, so one absent key out of the three sends
                // control to the catch and the empty instance. The value under the token key is
                // passed first and so becomes authToken.
                String securityStr = obj.getString(JSON_KEY_AUTH_TOKEN);
                String authTokenStr = obj.getString(JSON_KEY_SECURITY);
                String separator = obj.getString(JSON_KEY_SEPARATOR);
                return new AuthInfo(securityStr, authTokenStr, separator);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return newEmptyAuth();
        }
    }

    private static AuthInfo newEmptyAuth() {
        return new AuthInfo(null, null, null);
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getSecurity() {
        return security;
    }

    public String getSeparator() {
        return separator;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AuthInfo)) {
            return false;
        }

        AuthInfo authInfo = (AuthInfo) o;

        if (authToken != null ? !authToken.equals(authInfo.authToken) : authInfo.authToken != null) {
            return false;
        }
        if (security != null ? !security.equals(authInfo.security) : authInfo.security != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = authToken != null ? authToken.hashCode() : 0;
        result = 31 * result + (security != null ? security.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }

    /**
     * A null field is left out of the object rather than written as JSON null. Parsing such output
     * with parse(JSONObject) then fails on the missing key and returns the empty instance.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(JSON_KEY_AUTH_TOKEN, this.authToken);
            obj.put(JSON_KEY_SECURITY, this.security);
            obj.put(JSON_KEY_SEPARATOR, this.separator);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
