package com.evlerio.remotecontroller.phone.binder;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.evlerio.airkan.common.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The maker's cloud list of the TVs bound under an account (BinderManager.binderKey), reached
 * with the account's "mitv_assist" service token and security (the credentials). Each call
 * answers on the main thread with a Bundle: "action", "result" (1 when the server answered,
 * else the HTTP status or 100 for no answer) and "jsonContent" (the server's JSON:
 * {"status":0,"data":[{"tv_data":"…","cell_data":"…"}]}).
 */
public class CloudBinderManager {
    private static final String logTag = "CloudBinderManager";
    private static final String SERVER = "http://binder.assistant.example/binder/v1/";

    public interface CloudCallback {
        void onCloudResult(Bundle bundle);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String token = null;
    private String security = null;

    public CloudBinderManager(Context context) {
    }

    public synchronized void setCredentials(String token, String security) {
        this.token = token;
        this.security = security;
    }

    public synchronized boolean matchesCredentials(String token, String security) {
        return equal(this.token, token) && equal(this.security, security);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public void queryBinders(CloudCallback callback) {
        request("query", "list", "", callback);
    }

    /** Adds or updates the binder; aliasOnly sends just its alias. */
    public void addBinder(BinderDevice binder, CloudCallback callback, boolean aliasOnly) {
        String body = "mac=" + enc(binder.getBinderMac()) + "&cell_data=" + enc(binder.toAliasJson());
        if (!aliasOnly) {
            body += "&tv_data=" + enc(binder.toCloudJson().toString());
        }
        request(aliasOnly ? "alias" : "add", aliasOnly ? "alias" : "add", body, callback);
    }

    public void unbindBinder(BinderDevice binder, CloudCallback callback) {
        request("unbind", "remove", "mac=" + enc(binder.getBinderMac()), callback);
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private void request(final String action, final String path, final String body, final CloudCallback callback) {
        final String auth;
        synchronized (this) {
            auth = "userId=" + enc(BinderManager.binderKey) + "&serviceToken=" + enc(token)
                    + "&security=" + enc(security);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bundle bundle = new Bundle();
                bundle.putString("action", action);
                int result = 100;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + path).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    out.write((auth + (body.isEmpty() ? "" : "&" + body)).getBytes("UTF-8"));
                    out.close();
                    int code = conn.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream content = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            content.write(buf, 0, n);
                        }
                        in.close();
                        bundle.putString("jsonContent", content.toString("UTF-8"));
                        result = 1;
                    } else {
                        result = code;
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    Logger.error(logTag, action + " failed: " + e);
                }
                bundle.putInt("result", result);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCloudResult(bundle);
                    }
                });
            }
        }).start();
    }
}
