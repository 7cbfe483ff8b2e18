/*
 * Stand-in for the app store's catalogue service (catalog-service.example), as AppStoreClient asks
 * it: GET /app/{packageinfo|detail/..|search|filter|ctrl/layout|ctrl/banner|album/..|mobile/topcharts|
 * mobile/latestcharts|mobile/category}/<clientId>/<version>/15[/<id>]?…&opaque=SIG, signed with the
 * client's token and secret (both empty: an empty signature). Answers {"status":0,"data":…} from
 * data/appstore.json: search filters by keyword, lists page, detail and album look up by id; a bad
 * signature gets status 401, an unknown id 404.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class AppStoreApi {

    /** The token and secret the store client signs with (AuthToken.create("", "")). */
    static final String TOKEN = "", SECRET = "";

    public static void register(HttpServer http) {
        CloudStandIn.route(http, "/app/", ex -> {
            try {
                handle(ex);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }

    /** The store's app by id or package name (the TV's install reads it too); null when unknown. */
    public static JSONObject findApp(String idOrPackage) throws IOException, JSONException {
        for (JSONObject app : apps()) {
            if (String.valueOf(app.getInt("id")).equals(idOrPackage) || app.getString("package").equals(idOrPackage)) {
                return app;
            }
        }
        return null;
    }

    private static JSONObject store() throws IOException, JSONException {
        return new JSONObject(CloudStandIn.data("appstore.json"));
    }

    /** Every app, its category ids expanded to {id, name}. */
    private static List<JSONObject> apps() throws IOException, JSONException {
        JSONObject store = store();
        JSONArray categories = store.getJSONArray("categories");
        List<JSONObject> list = new ArrayList<>();
        JSONArray apps = store.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            JSONArray refs = new JSONArray();
            for (int c = 0; c < app.getJSONArray("category").length(); c++) {
                int id = app.getJSONArray("category").getInt(c);
                for (int k = 0; k < categories.length(); k++) {
                    if (categories.getJSONObject(k).getInt("id") == id) refs.put(categories.getJSONObject(k));
                }
            }
            list.add(app.put("category", refs));
        }
        return list;
    }

    private static boolean inCategory(JSONObject app, int category) throws JSONException {
        JSONArray refs = app.getJSONArray("category");
        for (int i = 0; i < refs.length(); i++) {
            if (refs.getJSONObject(i).getInt("id") == category) return true;
        }
        return false;
    }

    private static void handle(HttpExchange ex) throws IOException, JSONException {
        String[] parts = ex.getRequestURI().getPath().substring("/app/".length()).split("/");
        int kindLength = parts[0].equals("ctrl") || parts[0].equals("mobile") ? 2 : 1;
        String kind = String.join("/", java.util.Arrays.copyOf(parts, Math.min(kindLength, parts.length)));
        if (parts.length < kindLength + 3 || parts[kindLength].isEmpty() || !"15".equals(parts[kindLength + 2])) {
            answer(ex, new JSONObject().put("status", 400).put("msg", "bad path"));
            return;
        }
        if (!CloudSigning.valid(ex, TOKEN, SECRET)) {
            answer(ex, new JSONObject().put("status", 401).put("msg", "bad signature"));
            return;
        }
        String id = parts.length > kindLength + 3 ? parts[kindLength + 3] : null;
        Map<String, String> q = CloudStandIn.query(ex);
        Object data;
        switch (kind) {
            case "packageinfo": {
                JSONArray list = new JSONArray();
                for (String pkg : q.getOrDefault("packages", "").split(",")) {
                    JSONObject app = findApp(pkg);
                    if (app != null) list.put(app);
                }
                data = list;
                break;
            }
            case "detail": {
                JSONObject app = id == null ? null : findApp(id);
                if (app == null) {
                    answer(ex, new JSONObject().put("status", 404).put("msg", "no app " + id));
                    return;
                }
                JSONArray recommend = new JSONArray();
                for (JSONObject other : apps()) {
                    if (other.getInt("id") != app.getInt("id")) recommend.put(other);
                }
                data = app.put("recommend", recommend).put("screenshots", new JSONArray().put(new JSONObject()
                        .put("thumbnail", new JSONObject().put("url", "http://store.example/shot/" + app.getInt("id") + "s.jpg"))
                        .put("pic", new JSONObject().put("url", "http://store.example/shot/" + app.getInt("id") + ".jpg"))));
                break;
            }
            case "search": {
                String word = q.getOrDefault("name", "").toLowerCase();
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject app : apps()) {
                    if (app.getString("name").toLowerCase().contains(word) || app.getString("package").contains(word)) found.add(app);
                }
                data = new JSONArray().put(page(found, q));
                break;
            }
            case "filter": {
                JSONArray groups = new JSONArray();
                for (String one : q.getOrDefault("ids", "0").split(",")) {
                    int category = Integer.parseInt(one.trim());
                    List<JSONObject> found = new ArrayList<>();
                    for (JSONObject app : apps()) {
                        // 0 is every app, 56 the featured ones (score 4 and up)
                        if (category == 0 || (category == 56 ? app.getInt("score") >= 4 : inCategory(app, category))) found.add(app);
                    }
                    groups.put(page(found, q).put("id", category));
                }
                data = groups;
                break;
            }
            case "ctrl/layout":
                data = store().getJSONArray("layout");
                break;
            case "ctrl/banner": {
                JSONArray banners = store().getJSONArray("banners");
                JSONArray out = new JSONArray();
                for (int i = 0; i < banners.length(); i++) {
                    JSONObject banner = banners.getJSONObject(i);
                    JSONObject item = banner.getInt("type") == 0 ? findApp(String.valueOf(banner.getInt("app")))
                            : category(banner.getInt("category"));
                    for (String key : banner.keySet()) item.put(key, banner.get(key));
                    out.put(item);
                }
                data = out;
                break;
            }
            case "album": {
                JSONArray albums = store().getJSONArray("albums");
                JSONObject album = null;
                for (int i = 0; i < albums.length(); i++) {
                    if (String.valueOf(albums.getJSONObject(i).getInt("id")).equals(id)) album = albums.getJSONObject(i);
                }
                if (album == null) {
                    answer(ex, new JSONObject().put("status", 404).put("msg", "no album " + id));
                    return;
                }
                JSONArray members = new JSONArray();
                for (int i = 0; i < album.getJSONArray("apps").length(); i++) {
                    members.put(findApp(String.valueOf(album.getJSONArray("apps").getInt(i))));
                }
                data = album.put("apps", members);
                break;
            }
            case "mobile/topcharts":
            case "mobile/latestcharts": {
                String key = kind.endsWith("topcharts") ? "download_count" : "updatetime";
                JSONArray groups = new JSONArray();
                JSONArray categories = store().getJSONArray("categories");
                for (int i = 0; i < categories.length(); i++) {
                    List<JSONObject> found = new ArrayList<>();
                    for (JSONObject app : apps()) {
                        if (inCategory(app, categories.getJSONObject(i).getInt("id"))) found.add(app);
                    }
                    found.sort(Comparator.comparingLong((JSONObject a) -> a.optLong(key)).reversed());
                    groups.put(new JSONObject(categories.getJSONObject(i).toString()).put("apps", new JSONArray(found)));
                }
                data = groups;
                break;
            }
            case "mobile/category": {
                // the all-categories screen's two columns, games first: [{name, column: [{id, name, banner}]}]
                JSONArray games = new JSONArray(), others = new JSONArray(), all = store().getJSONArray("categories");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject c = all.getJSONObject(i);
                    ("Games".equals(c.getString("name")) ? games : others).put(new JSONObject().put("id", c.getInt("id"))
                            .put("name", c.getString("name")).put("banner", ""));
                }
                data = new JSONArray().put(new JSONObject().put("name", "游戏").put("column", games))
                        .put(new JSONObject().put("name", "应用").put("column", others));
                break;
            }
            default:
                answer(ex, new JSONObject().put("status", 404).put("msg", "unknown " + kind));
                return;
        }
        answer(ex, new JSONObject().put("status", 0).put("data", data));
    }

    private static JSONObject category(int id) throws IOException, JSONException {
        JSONArray categories = store().getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            if (categories.getJSONObject(i).getInt("id") == id) return categories.getJSONObject(i);
        }
        return new JSONObject().put("id", id).put("name", "");
    }

    /** One page ({"apps", "total"}) of the list by the query's page (from 1) and size (10). */
    private static JSONObject page(List<JSONObject> all, Map<String, String> q) throws JSONException {
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        int size = Math.max(1, Integer.parseInt(q.getOrDefault("size", "10")));
        JSONArray apps = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) apps.put(all.get(i));
        return new JSONObject().put("apps", apps).put("total", all.size());
    }

    private static void answer(HttpExchange ex, JSONObject body) throws IOException, JSONException {
        CloudStandIn.json(ex, body.toString());
    }
}
