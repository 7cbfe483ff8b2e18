/*
 * Stand-in for the two third-party TV app stores the app searches (AppSearchApi): the Dangbei
 * market (api.dangbei.example/dbapi/search) and the Shafa store (api.shafa.example/sfapi/search).
 * The apps are in data/thirdparty_apps.json; search matches the keyword in the app's name,
 * package or description and answers one page.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public class ThirdPartyStoreApi {

    public static void register(HttpServer http) {
        CloudStandIn.route(http, "/dbapi/search", ex -> {
            Map<String, String> q = CloudStandIn.query(ex);
            CloudStandIn.json(ex, search("dangbei", q.get("keyword"), q.get("page"), q.get("pagesize"), "total", "list", "title", "desc"));
        });
        CloudStandIn.route(http, "/sfapi/search", ex -> {
            Map<String, String> q = CloudStandIn.query(ex);
            CloudStandIn.json(ex, search("shafa", q.get("q"), q.get("page"), q.get("size"), "total_count", "apps", "name", "summary"));
        });
    }

    /** The store's app with this id ("dangbei" or "shafa"), or null. */
    public static JSONObject find(String store, String id) throws IOException, JSONException {
        JSONArray apps = new JSONObject(CloudStandIn.data("thirdparty_apps.json")).getJSONArray(store);
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getString("id").equals(id)) return apps.getJSONObject(i);
        }
        return null;
    }

    private static String search(String store, String keyword, String page, String size, String totalKey,
                                 String listKey, String nameKey, String descKey) throws IOException {
        try {
            return search(new JSONObject(CloudStandIn.data("thirdparty_apps.json")).getJSONArray(store), keyword, page, size,
                    totalKey, listKey, nameKey, descKey);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String search(JSONArray apps, String keyword, String page, String size, String totalKey,
                                 String listKey, String nameKey, String descKey) throws JSONException {
        String key = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        JSONArray found = new JSONArray();
        for (int i = 0; i < apps.length() && !key.isEmpty(); i++) {
            JSONObject app = apps.getJSONObject(i);
            String text = (app.getString(nameKey) + " " + app.optString(descKey) + " " + app.toString()).toLowerCase(Locale.ROOT);
            if (text.contains(key)) found.put(app);
        }
        int p = Math.max(1, parse(page, 1)), n = Math.max(1, parse(size, 10));
        JSONArray list = new JSONArray();
        for (int i = (p - 1) * n; i < Math.min(found.length(), p * n); i++) list.put(found.get(i));
        return new JSONObject().put(totalKey, found.length()).put(listKey, list).toString();
    }

    private static int parse(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return fallback;
        }
    }
}
