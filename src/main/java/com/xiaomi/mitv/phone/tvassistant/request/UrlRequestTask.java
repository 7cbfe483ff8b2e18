package com.xiaomi.mitv.phone.tvassistant.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP GET on a worker thread; the status code and body come back on the main thread
 * (code -1 and a null body when the request failed).
 */
public class UrlRequestTask {
    public interface ResultCallback {
        void onResponse(int code, String body);
    }

    private final String url;
    private final ResultCallback callback;

    public UrlRequestTask(Context context, String url, ResultCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    public void executeAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                int code = -1;
                String body = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    code = conn.getResponseCode();
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while (in != null && (n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    body = out.toString("UTF-8");
                    conn.disconnect();
                } catch (Exception e) {
                    Log.w("UrlRequestTask", url + ": " + e);
                }
                final int c = code;
                final String b = body;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResponse(c, b);
                        }
                    }
                });
            }
        }.start();
    }
}
