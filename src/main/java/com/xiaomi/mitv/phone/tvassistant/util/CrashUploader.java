package com.xiaomi.mitv.phone.tvassistant.util;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 把崩溃堆栈上传到日志服务器（与反馈日志同一服务）。
 */
public class CrashUploader {
    private static final String CRASH_URL = "http://log.tvservice.example/tvservice/phone/uploadcrash";

    public static boolean upload(Context context, String deviceId, String stackTrace) {
        HttpURLConnection conn = null;
        try {
            String url = CRASH_URL + "?deviceid=" + URLEncoder.encode(deviceId == null ? "" : deviceId, "UTF-8")
                    + "&package=" + URLEncoder.encode(context.getPackageName(), "UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(stackTrace.getBytes("UTF-8"));
            out.close();
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Log.e("CrashUploader", "upload failed: " + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
