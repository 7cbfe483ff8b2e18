package com.fenrerex.assistant.video.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.fenrerex.assistant.video.model.SavedSetRecord;
import com.fenrerex.assistant.video.model.UserPlayHistory;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.fenrerex.assistant.video.util.ApiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The episode last played of each video, the favourites and the play history: kept in the cloud
 * media API, with a local copy in preferences (the history's copy is the fallback when the cloud fails).
 * Callbacks come on the main thread.
 */
public class CurrentCiHelper {
    private static final String TAG = "CurrentCiHelper";
    private static final String PREFS = "video_current_ci";
    private static final String FAVORITES = "video_favorites";
    private static final String HISTORY_KEY = "play_history";
    private static final String BASE = ApiUtils.MEDIA_API + "/media/";

    public interface FavoriteCallback {
        void onResult(boolean success);
    }

    public interface FavoriteListCallback {
        /** status 1: data is the cloud's answer; otherwise the cloud failed (2 for the play history: use the local copy). */
        void onResult(int status, JSONObject data);
    }

    public interface DeleteCallback {
        void onResult(boolean success, List<Long> deletedIds, List<Long> failedIds);
    }

    private static SharedPreferences prefs(Context context, String name) {
        return context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The episode last played of a video, 1 when none was. */
    public static int getCurrentCi(Context context, long mediaId) {
        return prefs(context, PREFS).getInt(String.valueOf(mediaId), 1);
    }

    public static boolean isFavorite(Context context, long mediaId) {
        return prefs(context, FAVORITES).contains(String.valueOf(mediaId));
    }

    /** Records a play of episode ci: locally at once, then in the cloud's history. */
    public static void recordPlay(Context context, final VideoInfo video, final int ci, final String source) {
        prefs(context, PREFS).edit().putInt(String.valueOf(video.getId()), ci).apply();
        final Context app = context.getApplicationContext();
        try {
            JSONObject info = new JSONObject().put("id", video.getId()).put("name", video.getName())
                    .put("posterurl", video.getPosterUrl()).put("category", video.getCategory())
                    .put("setcount", video.getSetCount()).put("current_ep", video.getCurrentEp());
            final JSONObject entry = new JSONObject().put("mediainfo", info.toString()).put("mediaid", video.getId())
                    .put("medianame", video.getName()).put("setcount", video.getSetCount()).put("setnow", video.getCurrentEp())
                    .put("ci", ci).put("source", source == null ? "" : source).put("percent", "0")
                    .put("date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
            synchronized (CurrentCiHelper.class) {
                JSONArray old = localHistory(app);
                JSONArray now = new JSONArray().put(entry);
                for (int i = 0; i < old.length(); i++) {
                    if (old.getJSONObject(i).optLong("mediaid") != video.getId()) {
                        now.put(old.get(i));
                    }
                }
                prefs(app, PREFS).edit().putString(HISTORY_KEY, now.toString()).apply();
            }
            final String body = new JSONObject().put("id", video.getId()).put("ci", ci)
                    .put("source", source == null ? "" : source).toString();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                public void run() {
                    ApiUtils.fetchData(BASE + "history?action=add", body);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "record play: " + e);
        }
    }

    public static void addFavorite(Context context, final SavedSetRecord record, final FavoriteCallback callback, int ottType) {
        final Context app = context.getApplicationContext();
        final long id = record.getVideo().getId();
        String body;
        try {
            body = new JSONObject().put("id", id).put("savedSet", record.getSavedSet()).put("ott", ottType).toString();
        } catch (Exception e) {
            body = "{}";
        }
        final String request = body;
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... params) {
                return ApiUtils.fetchData(BASE + "favorite?action=add", request) != null;
            }

            protected void onPostExecute(Boolean success) {
                if (success) {
                    prefs(app, FAVORITES).edit().putInt(String.valueOf(id), record.getSavedSet()).apply();
                }
                if (callback != null) {
                    callback.onResult(success);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void removeFavorite(Context context, final long mediaId, final FavoriteCallback callback) {
        List<Long> ids = new ArrayList<Long>();
        ids.add(mediaId);
        deleteFavorites(context, ids, new DeleteCallback() {
            public void onResult(boolean success, List<Long> deletedIds, List<Long> failedIds) {
                if (callback != null) {
                    callback.onResult(success);
                }
            }
        });
    }

    public static void loadFavoriteList(Context context, FavoriteListCallback callback, int ottType) {
        load(BASE + "favorite?ott=" + ottType, 0, callback);
    }

    /** The favourites of the cloud's answer ({"data":[...]}), null entries left out. */
    public static List<SavedSetRecord> parseFavoriteList(JSONObject result) {
        List<SavedSetRecord> records = new ArrayList<SavedSetRecord>();
        JSONArray data = result == null ? null : result.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            SavedSetRecord record = data.optJSONObject(i) == null ? null : SavedSetRecord.fromJson(data.optJSONObject(i));
            if (record != null) {
                records.add(record);
            }
        }
        return records;
    }

    public static void deleteFavorites(Context context, List<Long> ids, DeleteCallback callback) {
        delete(context, "favorite", FAVORITES, ids, callback);
    }

    /** The play history from the cloud (status 1), or status 2 when it fails (the caller then reads the local copy). */
    public static void loadPlayHistory(Context context, FavoriteListCallback callback, int ottType) {
        load(BASE + "history?ott=" + ottType, 2, callback);
    }

    public static UserPlayHistory getLocalPlayHistory(Context context) {
        try {
            return UserPlayHistory.fromJson(new JSONObject().put("data", localHistory(context)));
        } catch (Exception e) {
            return null;
        }
    }

    public static void deletePlayHistory(Context context, List<Long> ids, DeleteCallback callback) {
        delete(context, "history", PREFS, ids, callback);
    }

    /** Forgets what is kept locally (another account signed in). */
    public static void clear(Context context) {
        prefs(context, PREFS).edit().clear().apply();
        prefs(context, FAVORITES).edit().clear().apply();
    }

    /** Reloads the local copy of the favourites from the cloud. */
    public static void reset(Context context) {
        final Context app = context.getApplicationContext();
        loadFavoriteList(app, new FavoriteListCallback() {
            public void onResult(int status, JSONObject data) {
                if (status == 1) {
                    SharedPreferences.Editor editor = prefs(app, FAVORITES).edit();
                    for (SavedSetRecord record : parseFavoriteList(data)) {
                        editor.putInt(String.valueOf(record.getVideo().getId()), record.getSavedSet());
                    }
                    editor.apply();
                }
            }
        }, 0);
    }

    private static JSONArray localHistory(Context context) {
        try {
            return new JSONArray(prefs(context, PREFS).getString(HISTORY_KEY, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static void load(final String url, final int failStatus, final FavoriteListCallback callback) {
        new AsyncTask<Void, Void, JSONObject>() {
            protected JSONObject doInBackground(Void... params) {
                String answer = ApiUtils.request(url, null);
                try {
                    return answer != null && ApiUtils.parseStatus(answer) == 0 ? new JSONObject(answer) : null;
                } catch (Exception e) {
                    return null;
                }
            }

            protected void onPostExecute(JSONObject result) {
                callback.onResult(result != null ? 1 : failStatus, result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void delete(Context context, final String kind, final String local, final List<Long> ids,
                               final DeleteCallback callback) {
        final Context app = context.getApplicationContext();
        final StringBuilder list = new StringBuilder();
        for (Long id : ids) {
            list.append(list.length() == 0 ? "" : ",").append(id);
        }
        new AsyncTask<Void, Void, Object>() {
            protected Object doInBackground(Void... params) {
                return ApiUtils.fetchData(BASE + kind + "?action=delete&ids=" + list, "");
            }

            protected void onPostExecute(Object data) {
                List<Long> deleted = new ArrayList<Long>();
                List<Long> failed = new ArrayList<Long>();
                JSONArray done = data instanceof JSONArray ? (JSONArray) data : new JSONArray();
                for (Long id : ids) {
                    boolean found = false;
                    for (int i = 0; i < done.length(); i++) {
                        found |= done.optLong(i) == id;
                    }
                    (found ? deleted : failed).add(id);
                }
                synchronized (CurrentCiHelper.class) {
                    SharedPreferences.Editor editor = prefs(app, local).edit();
                    if (local.equals(FAVORITES)) {
                        for (Long id : deleted) {
                            editor.remove(String.valueOf(id));
                        }
                    } else {
                        JSONArray old = localHistory(app);
                        JSONArray now = new JSONArray();
                        for (int i = 0; i < old.length(); i++) {
                            if (!deleted.contains(old.optJSONObject(i).optLong("mediaid"))) {
                                now.put(old.opt(i));
                            }
                        }
                        editor.putString(HISTORY_KEY, now.toString());
                    }
                    editor.apply();
                }
                if (callback != null) {
                    callback.onResult(data != null && failed.isEmpty(), deleted, failed);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
