package com.xiaomi.mitv.socialtv.common.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network helpers of the cloud clients: {@link HttpUtil}'s, plus requests answered in JSON.
 * HTTPS accepts only the listed host names when a list is given.
 */
public class NetUtils extends HttpUtil {

    private static final String TAG = "SocialNetwork";

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /** GET; returns the body, or null on failure. */
    public static String get(String url, List<NameValuePair> headers) {
        return fetch(url, "GET", null, headers, null);
    }

    public static JSONObject doHttpRequest(String url, String body, List<NameValuePair> headers, String method) {
        return toJson(fetch(url, method, body, headers, null));
    }

    public static JSONObject doHttpsRequest(String url, String method, List<String> hostnames) {
        return toJson(fetch(url, method, null, null, hostnames));
    }

    /** Sends the options as a form when there are any (else the body), and parses the JSON answer. */
    public static JSONObject getJson(String url, List<NameValuePair> options, String body,
            List<NameValuePair> headers) {
        return getJson(url, options, body, headers, null);
    }

    public static JSONObject getJson(String url, List<NameValuePair> options, String body,
            List<NameValuePair> headers, List<String> hostnames) {
        String content = options != null && !options.isEmpty() ? buildQueryString(options) : body;
        return toJson(fetch(url, content != null ? "POST" : "GET", content, headers, hostnames));
    }

    private static JSONObject toJson(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            Log.d(TAG, "not json: " + text);
            return null;
        }
    }

    private static String fetch(String url, String method, String body, List<NameValuePair> headers,
            final List<String> hostnames) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn instanceof HttpsURLConnection && hostnames != null && !hostnames.isEmpty()) {
                ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        for (String name : hostnames) {
                            if (name.equalsIgnoreCase(hostname)) {
                                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                            }
                        }
                        return false;
                    }
                });
            }
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(15 * 1000);
            conn.setRequestMethod(method == null ? "GET" : method);
            if (headers != null) {
                for (NameValuePair header : headers) {
                    conn.setRequestProperty(header.getName(), header.getValue());
                }
            }
            if (body != null && "POST".equalsIgnoreCase(method)) {
                byte[] content = body.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setFixedLengthStreamingMode(content.length);
                OutputStream out = conn.getOutputStream();
                out.write(content);
                out.close();
            }
            int code = conn.getResponseCode();
            Log.d(TAG, "response code: " + code + " for " + url);
            if (code != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                return StreamUtil.readString(in, "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "request failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
