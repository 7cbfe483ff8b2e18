/*
 * Holds server-driven settings for search, banner order, third-party video indexes and excluded
 * apps in one process-wide instance. refreshConfig resets the search flags and fetches the config
 * asynchronously with a retry count of 3. It then walks the response's data array and overwrites
 * the matching fields for each entry, chosen by its id. When the callback finishes, a local
 * broadcast tells listeners to read the values again through the getters, and several getters
 * combine more than one flag.
 */
package com.xiaomi.mitv.assistantcommon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.xiaomi.mitv.http.Call;
import com.xiaomi.mitv.http.Callback2;
import com.xiaomi.mitv.http.HttpRequest;
import com.xiaomi.mitv.http.HttpResponse2;
import com.xiaomi.mitv.net.NetExecutor;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppSettings {

    private Context context;

    private SharedPreferences preferences;
    private static AppSettings instance;

    private boolean dbSearch;
    private boolean sfSearch;
    private boolean searchFallback;

    /**
     * Banner count and order list; the list stays null until a mishop_banner entry is parsed, and
     * each such entry replaces it with a new list.
     */
    public int mishopBannerCount;
    public ArrayList<Integer> mishopBannerOrder;

    private boolean canSearchAllSrc = false;
    private boolean showInDetail = false;
    private String searchSrc;

    /**
     * Filled from video_thirdparty entries, mapping a source name to its index.
     */
    private HashMap<String, Integer> videoIndexMap;
    private ArrayList<String> appExclusions;

    /**
     * Keeps the application context, so the singleton does not hold on to an activity.
     */
    private AppSettings(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        videoIndexMap = new HashMap<String, Integer>();
        appExclusions = new ArrayList<String>();
    }

    /**
     * Synchronized so threads calling for the first time together still share one instance; the
     * context passed on later calls is ignored.
     */
    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    private static final Call<String> buildConfigRequest(Context context) {
        HttpRequest request = new HttpRequest.Builder("config.host.example", "/config").build();
        return new NetExecutor(context, request).setRetries(3).fetchString();
    }

    public static final void fetchConfig(Context context, Callback2<HttpResponse2<String>> callback) {
        Call<String> task = buildConfigRequest(context);
        task.executeAsync(callback);
    }

    public void refreshConfig() {
        // Defaults set before the request: both search modes off and fallback on. They stay that
        // way if the response has no app_search entry or its value cannot be parsed.
        dbSearch = false;
        sfSearch = false;
        searchFallback = true;

        fetchConfig(context, new Callback2<HttpResponse2<String>>() {
            @Override
            public void onResult(HttpResponse2<String> response) {

                try {
                    // A failure reading the body, or in any entry other than app_search, jumps to
                    // the outer catch, so later entries are skipped while fields already set keep
                    // their new values.
                    JSONArray result = new JSONObject(response.getBody()).getJSONArray("data");

                    for (int i = 0; i < result.length(); i++) {
                        JSONObject item = result.getJSONObject(i);
                        String id = item.getString("id");
                        String value = item.getString("value");

                        // db turns database search on and fallback off; sf turns sf search on, and
                        // when both are on, fallback returns only if sf is below db. db=2, sf=1
                        // gives both on with fallback; db=1, sf=2 gives both on without it; db=0,
                        // sf=1 leaves fallback at its reset value of true.
                        if (id.equals("app_search")) {
                            // Caught here so that a bad app_search value does not stop the
                            // remaining entries.
                            try {
                                JSONObject data = new JSONObject(value);
                                int db = data.optInt("db", 0);
                                int sf = data.optInt("sf", 0);

                                if (db > 0) {
                                    dbSearch = true;
                                    searchFallback = false;
                                } else {
                                    dbSearch = false;
                                }
                                if (sf > 0) {
                                    sfSearch = true;
                                    if (db > 0) {
                                        if (sf < db) {
                                            searchFallback = true;
                                        }
                                    }
                                } else {
                                    sfSearch = false;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (id.equals("mishop_banner")) {
                            JSONObject data = new JSONObject(value);
                            mishopBannerOrder = new ArrayList<Integer>();
                            mishopBannerCount = data.optInt("count", 0);
                            JSONArray ords = data.optJSONArray("order");

                            // Takes the first count values of order when order has at least count
                            // items, and otherwise uses 0..count-1. For count 3, order [2,0,1,4]
                            // gives [2,0,1], while order [1] or no order gives [0,1,2]; count 0
                            // leaves the list empty.
                            if (mishopBannerCount > 0) {
                                if (ords == null || mishopBannerCount > ords.length()) {
                                    for (int j = 0; j < mishopBannerCount; j++) {
                                        mishopBannerOrder.add(j);
                                    }
                                } else {
                                    for (int j = 0; j < ords.length() && j < mishopBannerCount; j++) {
                                        mishopBannerOrder.add(ords.getInt(j));
                                    }
                                }
                            }
                        }

                        if (id.equals("search_allsrc")) {
                            JSONObject data = new JSONObject(value);
                            // Any nonzero canSearch or showInDetail counts as enabled, and a
                            // missing key counts as off.
                            int allsrc = data.optInt("canSearch", 0);
                            if (allsrc == 0) {
                                canSearchAllSrc = false;
                            } else {
                                canSearchAllSrc = true;
                            }

                            int showInDetailInt = data.optInt("showInDetail", 0);
                            if (showInDetailInt == 0) {
                                showInDetail = false;
                            } else {
                                showInDetail = true;
                            }

                            searchSrc = data.optString("searchSrc");

                            Log.d("AppSettings", "allsrc = " + allsrc + ";Search allSrc = " + canSearchAllSrc);
                        }

                        if (id.equals("video_thirdparty")) {
                            // Each array element is itself the text of a JSON object with name and
                            // index; index defaults to 0 and entries with an empty name are
                            // skipped. The map is cleared first, so the new list replaces the old
                            // one.
                            JSONArray jsonArray = new JSONArray(value);
                            videoIndexMap.clear();
                            if (jsonArray.length() > 0) {
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    String videoName = jsonArray.getString(j);
                                    JSONObject items = new JSONObject(videoName);
                                    String name = items.optString("name");
                                    int index = items.optInt("index");
                                    if (null != name && name.length() > 0) {
                                        videoIndexMap.put(name, index);
                                    }
                                }
                            }
                        }

                        if (id.equals("app_exc")) {
                            // Replaces the exclusion list with the package names from the array,
                            // in order.
                            JSONArray result2 = new JSONArray(value);
                            appExclusions.clear();
                            if (result2.length() > 0) {
                                for (int j = 0; j < result2.length(); j++) {
                                    String packageName = result2.getString(j);
                                    appExclusions.add(packageName);
                                }
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Sent whenever the callback runs, even after a parsing failure, so listeners also
                // see the defaults set at the start.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.xiaomi.mitv.phone.tvassistant.action.SYS_CONFIG_CHANGE"));
            }
        });
    }

    public boolean isDbSearch() {
        return dbSearch;
    }

    public boolean isSfSearch() {
        // An SDK version from 1 to 28 forces false whatever the config says; 0 or a negative
        // version falls through to the configured flag.
        int sdkVersion = AssistantDelegate.getInstance(context).getUdtManager().getVersion2();
        if (sdkVersion > 0 && sdkVersion < 29) {// no support sf search
            return false;
        }
        return sfSearch;
    }

    public boolean isSearchFallback() {
        return searchFallback;
    }

    public boolean canSearchAllSrc() {
        // Counts only while at least one search mode is on; this reads the raw sfSearch field, not
        // the version-checked isSfSearch.
        return canSearchAllSrc && (dbSearch || sfSearch);
    }

    public boolean isShowInDetail() {
        return showInDetail && (dbSearch || sfSearch);
    }

    public String getSearchSrc() {
        return searchSrc;
    }

    public int getVideoIndex(String name) {
        int index = -1;
        // Returns -1 for a null or empty name, or for one not in the map.
        if (null != name && name.length() != 0 && videoIndexMap.containsKey(name)) {
            Log.d("AppSettings", "containsKey = " + name);
            index = videoIndexMap.get(name);
        }
        return index;
    }

    /**
     * Returns the live list, which the next app_exc entry clears and refills.
     */
    public ArrayList<String> getAppExclusions() {
        return appExclusions;
    }
}
