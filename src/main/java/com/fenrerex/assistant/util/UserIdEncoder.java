package com.fenrerex.assistant.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Puts an account's user id into a URL query (the relay's "user=" parameter).
 */
public class UserIdEncoder {

    public static String encode(String userId) {
        try {
            return URLEncoder.encode(userId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return userId;
        }
    }
}
