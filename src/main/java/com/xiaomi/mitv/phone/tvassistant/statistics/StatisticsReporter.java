package com.xiaomi.mitv.phone.tvassistant.statistics;

import android.content.Context;
import android.util.Log;

import org.apache.http.NameValuePair;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * 统计上报基类：把一条记录的参数以表单 POST 到统计服务器，在后台线程里完成。
 */
public abstract class StatisticsReporter {
    public static final String UPLOAD_URL = "http://stat.tvassistant.example/stat/upload";

    public interface UploadListener {
        void onSuccess();

        void onFailure();
    }

    protected final Context context;
    private final boolean async;

    protected StatisticsReporter(Context context, boolean async) {
        this.context = context;
        this.async = async;
    }

    public void send(final UploadListener listener, final List<? extends NameValuePair> params) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean ok = post(params);
                if (listener != null) {
                    if (ok) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure();
                    }
                }
            }
        };
        if (async) {
            new Thread(task, "StatisticsReporter").start();
        } else {
            task.run();
        }
    }

    private boolean post(List<? extends NameValuePair> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            for (NameValuePair pair : params) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Log.w("StatisticsReporter", "upload failed: " + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
