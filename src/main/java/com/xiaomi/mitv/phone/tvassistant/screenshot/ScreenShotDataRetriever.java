package com.xiaomi.mitv.phone.tvassistant.screenshot;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of the screenshot-show service (the shared feed of TV screenshots): lists, topics,
 * likes, comments and share confirmation. Answers are the service's JSON text; code 0 is success.
 */
public class ScreenShotDataRetriever {
    private static final String TAG = "ScreenShotDataRetriever";
    static final String HOST = "http://screenshot.tvassistant.example";
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public interface ResultCallback {
        void onResult(int errorCode, String jsonData);
    }

    public static void fetchTopicsBanner(Context context, ResultCallback callback) {
        getAsync("/screenshot/topics/banner", callback);
    }

    public static void fetchHotTopics(Context context, int page, ResultCallback callback) {
        getAsync("/screenshot/topics/hot?page=" + page, callback);
    }

    public static void fetchShareList(Context context, String account, int page, int ottType,
            boolean sortByHot, String topic, ResultCallback callback) {
        Uri.Builder b = Uri.parse("/screenshot/list").buildUpon()
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("ott", String.valueOf(ottType))
                .appendQueryParameter("sort", sortByHot ? "hot" : "time");
        if (account != null) b.appendQueryParameter("userid", account);
        if (topic != null) b.appendQueryParameter("topic", topic);
        getAsync(b.build().toString(), callback);
    }

    public static void fetchShareByMediaId(Context context, long mediaId, int page, int pageSize,
            ResultCallback callback) {
        getAsync("/screenshot/list?mediaid=" + mediaId + "&page=" + page + "&pagesize=" + pageSize, callback);
    }

    public static void fetchComments(Context context, String id, int page, int pageSize, ResultCallback callback) {
        getAsync("/screenshot/comments?id=" + Uri.encode(id) + "&page=" + page + "&pagesize=" + pageSize, callback);
    }

    public static void fetchLatestComments(Context context, int userId, long timeStamp, int page, int pageSize,
            ResultCallback callback) {
        getAsync("/screenshot/replies?userid=" + userId + "&timestamp=" + timeStamp + "&page=" + page
                + "&pagesize=" + pageSize, callback);
    }

    public static void fetchLatestCommentCount(Context context, String account, ResultCallback callback) {
        getAsync("/screenshot/replies/count?userid=" + Uri.encode(account), callback);
    }

    public static void confirmPraise(Context context, String account, String md5, int ownerId) {
        praise("/screenshot/praise", account, md5, ownerId);
    }

    public static void cancelPraise(Context context, String account, String md5, int ownerId) {
        praise("/screenshot/praise/cancel", account, md5, ownerId);
    }

    private static void praise(String path, String account, String md5, int ownerId) {
        final JSONObject body = new JSONObject();
        try {
            body.put("userid", account).put("content_md5", md5).put("owner", ownerId);
        } catch (Exception e) {
            return;
        }
        final String p = path;
        new Thread(new Runnable() {
            public void run() {
                post(p, body);
            }
        }).start();
    }

    /** Posts a comment on screenshot id (a reply when replyTo is set); blocks, returns 0 on success. */
    public static int postComment(Context context, String comment, String id, String account, String replyTo) {
        try {
            JSONObject body = new JSONObject().put("id", id).put("comment", comment).put("userid", account);
            if (replyTo != null) body.put("reply_to", replyTo);
            return post("/screenshot/comment", body);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Tells the feed that an uploaded screenshot is shared; blocks, returns 0 on success. */
    public static int confirmShare(Context context, String account, String url, String subject,
            String fileName, String md5) {
        try {
            JSONObject body = new JSONObject().put("userid", account).put("url", url).put("subject", subject)
                    .put("filename", fileName).put("content_md5", md5);
            return post("/screenshot/share", body);
        } catch (Exception e) {
            return -1;
        }
    }

    private static void getAsync(final String path, final ResultCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                String data = request("GET", path, null);
                final int code = statusOf(data);
                final String result = data;
                if (callback != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            callback.onResult(code, result);
                        }
                    });
                }
            }
        }).start();
    }

    private static int statusOf(String data) {
        try {
            return data == null ? -1 : new JSONObject(data).optInt("status", -1);
        } catch (Exception e) {
            return -1;
        }
    }

    private static int post(String path, JSONObject body) {
        String data = request("POST", path, body.toString());
        return statusOf(data);
    }

    private static String request(String method, String path, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(HOST + path).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod(method);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            if (conn.getResponseCode() != 200) {
                Log.e(TAG, method + " " + path + ": HTTP " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
            in.close();
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, method + " " + path + " failed: " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
