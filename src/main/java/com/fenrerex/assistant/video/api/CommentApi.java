package com.fenrerex.assistant.video.api;

import android.content.Context;
import android.os.AsyncTask;

import com.fenrerex.assistant.video.api.data.CommentRecord;
import com.fenrerex.assistant.video.util.ApiUtils;
import com.xiaomi.mitv.http.Callback2;
import com.xiaomi.mitv.http.HttpResponse2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cloud comment API of the videos: hot and latest comments, posting and voting.
 * Answers come to the callback on the main thread; postComment blocks.
 */
public class CommentApi {
    private static final String BASE = ApiUtils.MEDIA_API + "/comment/";
    /** Code of an answer that could not be had or read. */
    public static final int ERROR = -1;

    public static void getHotComments(Context context, String mediaId, int ott, int page, int pageSize,
                                      Callback2<HttpResponse2<CommentRecord[]>> callback) {
        list("hot", mediaId, ott, page, pageSize, callback);
    }

    public static void getComments(Context context, String mediaId, int ott, int page, int pageSize,
                                   Callback2<HttpResponse2<CommentRecord[]>> callback) {
        list("list", mediaId, ott, page, pageSize, callback);
    }

    /** Posts a comment (the JSON of a model.VideoComment); the answer's body is the data. */
    public static HttpResponse2<String> postComment(Context context, String comment) {
        return answer(ApiUtils.request(BASE + "post", comment));
    }

    public static void voteComment(Context context, String commentId, boolean agree,
                                   final Callback2<HttpResponse2<String>> callback) {
        final String url = BASE + "vote?id=" + ApiUtils.encode(commentId) + "&agree=" + agree;
        new AsyncTask<Void, Void, HttpResponse2<String>>() {
            protected HttpResponse2<String> doInBackground(Void... params) {
                return answer(ApiUtils.request(url, ""));
            }

            protected void onPostExecute(HttpResponse2<String> response) {
                callback.onResult(response);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static HttpResponse2<String> answer(String body) {
        return body == null ? new HttpResponse2<String>(ERROR, "request failed") : new HttpResponse2<String>(body);
    }

    private static void list(String kind, String mediaId, int ott, int page, int pageSize,
                             final Callback2<HttpResponse2<CommentRecord[]>> callback) {
        final String url = BASE + kind + "?mediaid=" + ApiUtils.encode(mediaId) + "&ott=" + ott
                + "&page=" + page + "&pagesize=" + pageSize;
        new AsyncTask<Void, Void, HttpResponse2<CommentRecord[]>>() {
            protected HttpResponse2<CommentRecord[]> doInBackground(Void... params) {
                String body = ApiUtils.request(url, null);
                int status = body == null ? ERROR : ApiUtils.parseStatus(body);
                if (status != 0) {
                    return new HttpResponse2<CommentRecord[]>(status, "comment list failed");
                }
                try {
                    JSONArray data = new JSONObject(body).getJSONArray("data");
                    CommentRecord[] records = new CommentRecord[data.length()];
                    for (int i = 0; i < records.length; i++) {
                        records[i] = CommentRecord.fromJson(data.getJSONObject(i));
                    }
                    return new HttpResponse2<CommentRecord[]>(records);
                } catch (Exception e) {
                    return new HttpResponse2<CommentRecord[]>(ERROR, e.toString());
                }
            }

            protected void onPostExecute(HttpResponse2<CommentRecord[]> response) {
                callback.onResult(response);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
