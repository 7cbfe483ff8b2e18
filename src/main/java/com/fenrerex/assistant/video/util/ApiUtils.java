package com.fenrerex.assistant.video.util;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * Helpers of the cloud media API: the user id sent with comments, the status of an answer,
 * and plain HTTP GET/POST of its JSON.
 */
public class ApiUtils {
    private static final String TAG = "ApiUtils";
    public static final String MEDIA_API = "http://media-api.example";

    /** The id a comment is posted under: the md5 of the account id with the app's package, so the raw id never leaves the phone. */
    public static String hashId(Context context, String id) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((context.getPackageName() + ":" + id).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return id;
        }
    }

    /** The "status" of an answer of the media API, -1 when it can't be read. */
    public static int parseStatus(String body) {
        try {
            return new JSONObject(body).optInt("status", -1);
        } catch (Exception e) {
            return -1;
        }
    }

    public static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** GET (body null) or POST of url; the answer body, or null when the request failed. */
    public static String request(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, url + ": " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, url + ": " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The "data" of a successful answer (status 0), else null. */
    public static Object fetchData(String url, String body) {
        String answer = request(url, body);
        if (answer == null || parseStatus(answer) != 0) {
            return null;
        }
        try {
            return new JSONObject(answer).opt("data");
        } catch (Exception e) {
            return null;
        }
    }
}
