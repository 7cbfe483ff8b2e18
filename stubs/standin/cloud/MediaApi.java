/*
 * Stand-in for the cloud media API (media-api.example) behind the video screens: home page,
 * lists (category + filters, newest, topic), detail, episodes, actors, topics, a third-party app's
 * hot list, search, suggestions, hot searches, screenshots, comments, favourites and play history.
 * Data: data/media.json (read once; comments, favourites and history are kept in memory).
 * Every answer is {"status":0,"data":...}; a failure is {"status":N,"msg":...}.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaApi {

    private static JSONObject data;
    private static final List<JSONObject> comments = new ArrayList<>();
    private static final Map<Long, JSONObject> favorites = new LinkedHashMap<>();
    private static final Map<Long, JSONObject> history = new LinkedHashMap<>();
    private static int nextComment = 1;

    static synchronized JSONObject data() throws Exception {
        if (data == null) {
            data = new JSONObject(CloudStandIn.data("media.json"));
            JSONArray cs = data.getJSONArray("comments");
            for (int i = 0; i < cs.length(); i++) comments.add(cs.getJSONObject(i));
        }
        return data;
    }

    /** No favourites or play history, as the service starts. */
    public static void reset() {
        for (Map<Long, JSONObject> store : java.util.Arrays.asList(favorites, history)) {
            synchronized (store) {
                store.clear();
            }
        }
    }

    interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    /** While set (by a test), the media API answers 503: the cloud is down. */
    public static volatile boolean down = false;

    static void route(HttpServer http, String path, Handler h) {
        CloudStandIn.route(http, path, ex -> {
            try {
                if (down) {
                    CloudStandIn.reply(ex, 503, "text/plain", "down");
                    return;
                }
                h.handle(ex);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
    }

    public static void register(HttpServer http) {
        route(http, "/media/home", ex -> ok(ex, home()));
        route(http, "/media/list", ex -> ok(ex, list(CloudStandIn.query(ex))));
        route(http, "/media/detail", ex -> {
            JSONObject v = video(longOf(CloudStandIn.query(ex).get("id")));
            if (v == null) fail(ex, 404, "no such media");
            else ok(ex, detail(v));
        });
        route(http, "/media/episodes", ex -> {
            JSONObject v = video(longOf(CloudStandIn.query(ex).get("id")));
            if (v == null) fail(ex, 404, "no such media");
            else ok(ex, v.optJSONArray("videos"));
        });
        route(http, "/media/actor", ex -> {
            JSONObject a = byId(data().getJSONArray("actors"), longOf(CloudStandIn.query(ex).get("id")));
            if (a == null) fail(ex, 404, "no such actor");
            else ok(ex, actor(a));
        });
        route(http, "/media/topics", ex -> ok(ex, page(data().getJSONArray("topics"), CloudStandIn.query(ex))));
        route(http, "/media/app", ex -> {
            Map<String, String> q = CloudStandIn.query(ex);
            String pkg = q.getOrDefault("pkg", "");
            JSONArray vs = videos(data().getJSONObject("apps").optJSONArray(pkg));
            JSONArray out = new JSONArray();
            for (int i = 0; i < vs.length(); i++) {
                JSONObject v = vs.getJSONObject(i);
                out.put(new JSONObject(v.toString()).put("package", pkg)
                        .put("launch_action", pkg + ".action.PLAY?id=" + v.getLong("id")));
            }
            ok(ex, page(out, q));
        });
        route(http, "/media/search", ex -> ok(ex, search(CloudStandIn.query(ex))));
        route(http, "/media/suggest", ex -> {
            String kw = CloudStandIn.query(ex).getOrDefault("kw", "");
            JSONArray out = new JSONArray();
            for (JSONObject v : all()) if (!kw.isEmpty() && v.getString("name").contains(kw)) out.put(v.getString("name"));
            ok(ex, out);
        });
        route(http, "/media/hot", ex -> {
            JSONObject hot = data().getJSONObject("hot");
            ok(ex, new JSONObject(hot.toString()).put("list", videos(hot.getJSONArray("list"))));
        });
        route(http, "/media/screenshots", ex -> {
            JSONArray docs = data().getJSONObject("screenshots").optJSONArray(CloudStandIn.query(ex).getOrDefault("id", ""));
            if (docs == null) docs = new JSONArray();
            ok(ex, new JSONObject().put("total", docs.length()).put("docs", docs));
        });
        route(http, "/media/favorite", ex -> saved(ex, favorites, true));
        route(http, "/media/history", ex -> saved(ex, history, false));
        route(http, "/comment/list", ex -> ok(ex, commentList(CloudStandIn.query(ex), false)));
        route(http, "/comment/hot", ex -> ok(ex, commentList(CloudStandIn.query(ex), true)));
        route(http, "/comment/post", MediaApi::postComment);
        route(http, "/comment/vote", ex -> {
            Map<String, String> q = CloudStandIn.query(ex);
            data();
            synchronized (comments) {
                for (JSONObject c : comments) {
                    if (c.optString("_id").equals(q.get("id"))) {
                        boolean agree = Boolean.parseBoolean(q.get("agree"));
                        if (agree != c.optBoolean("user_agreed")) {
                            c.put("user_agreed", agree).put("agree_count", c.optInt("agree_count") + (agree ? 1 : -1));
                        }
                        ok(ex, c);
                        return;
                    }
                }
            }
            fail(ex, 404, "no such comment");
        });
    }

    static void ok(HttpExchange ex, Object payload) throws Exception {
        CloudStandIn.json(ex, new JSONObject().put("status", 0).put("data", payload).toString());
    }

    static void fail(HttpExchange ex, int status, String msg) throws Exception {
        CloudStandIn.json(ex, new JSONObject().put("status", status).put("msg", msg).toString());
    }

    static List<JSONObject> all() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray vs = data().getJSONArray("videos");
        for (int i = 0; i < vs.length(); i++) out.add(vs.getJSONObject(i));
        return out;
    }

    static JSONObject byId(JSONArray arr, long id) throws Exception {
        for (int i = 0; i < arr.length(); i++) if (arr.getJSONObject(i).optLong("id") == id) return arr.getJSONObject(i);
        return null;
    }

    static JSONObject video(long id) throws Exception {
        return byId(data().getJSONArray("videos"), id);
    }

    static JSONArray videos(JSONArray ids) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject v = video(ids.optLong(i));
            if (v != null) out.put(v);
        }
        return out;
    }

    /** {"total":N,"list":[...]} for page/pagesize (1-based) of the given items. */
    static JSONObject page(JSONArray items, Map<String, String> q) throws Exception {
        int page = Math.max(1, TvMoreListing.intOf(q.get("page"), 1));
        int size = Math.max(1, TvMoreListing.intOf(q.get("pagesize"), 20));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i < items.length() && i < page * size; i++) list.put(items.get(i));
        return new JSONObject().put("total", items.length()).put("list", list);
    }

    static JSONObject home() throws Exception {
        JSONObject d = data();
        JSONArray channels = new JSONArray();
        JSONArray cs = d.getJSONArray("channels");
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = new JSONObject(cs.getJSONObject(i).toString());
            JSONArray medias = new JSONArray();
            for (JSONObject v : all()) {
                if (medias.length() < 6 && c.getString("category").equals(v.getJSONArray("category").optString(0))) medias.put(v);
            }
            channels.put(c.put("medias", medias).put("album", new JSONArray()));
        }
        JSONArray program = new JSONArray();
        JSONArray ps = d.getJSONArray("program");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject p = new JSONObject(ps.getJSONObject(i).toString());
            JSONObject info = p.getInt("type") == 1 ? video(p.getLong("id")) : byId(d.getJSONArray("topics"), p.getLong("id"));
            program.put(p.put("info", info == null ? JSONObject.NULL : info));
        }
        return new JSONObject().put("banner", d.getJSONArray("banners")).put("channel", channels)
                .put("searchkeys", d.getJSONObject("searchkeys"))
                .put("program", new JSONObject().put("content", program))
                .put("photo", new JSONObject().put("docs", new JSONArray()));
    }

    /** type=1: newest first; type=2: the topic in "category"; else the channel "category" narrowed by "filter" ids. */
    static JSONObject list(Map<String, String> q) throws Exception {
        int type = TvMoreListing.intOf(q.get("type"), 0);
        String category = q.getOrDefault("category", "");
        List<JSONObject> out = new ArrayList<>();
        if (type == 1) {
            out.addAll(all());
            out.sort(Comparator.comparing((JSONObject v) -> v.optString("date")).reversed());
        } else if (type == 2) {
            JSONObject topic = byId(data().getJSONArray("topics"), longOf(category));
            JSONArray vs = videos(topic == null ? null : topic.getJSONArray("subject"));
            for (int i = 0; i < vs.length(); i++) out.add(vs.getJSONObject(i));
        } else {
            String name = null;
            JSONArray cs = data().getJSONArray("channels");
            for (int i = 0; i < cs.length(); i++) if (cs.getJSONObject(i).getString("id").equals(category)) name = cs.getJSONObject(i).getString("category");
            List<Long> filters = new ArrayList<>();
            for (String f : q.getOrDefault("filter", "").split(",")) if (!f.trim().isEmpty()) filters.add(longOf(f));
            for (JSONObject v : all()) {
                if (name != null && !name.equals(v.getJSONArray("category").optString(0))) continue;
                boolean all = true;
                for (Long f : filters) all &= has(v.getJSONArray("filter"), f);
                if (all) out.add(v);
            }
            if (q.containsKey("hot")) out.sort(Comparator.comparing((JSONObject v) -> v.optInt("hot")).reversed());
        }
        return page(new JSONArray(out), q);
    }

    static JSONObject detail(JSONObject v) throws Exception {
        JSONObject d = new JSONObject(v.toString());
        JSONArray links = new JSONArray();
        JSONArray ids = v.getJSONArray("actors");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject a = byId(data().getJSONArray("actors"), ids.getLong(i));
            if (a != null) links.put(a);
        }
        JSONArray related = new JSONArray();
        for (JSONObject o : all()) {
            if (o.getLong("id") != v.getLong("id") && o.getJSONArray("category").optString(0).equals(v.getJSONArray("category").optString(0))) related.put(o);
        }
        JSONArray albums = new JSONArray();
        JSONArray ts = data().getJSONArray("topics");
        for (int i = 0; i < ts.length(); i++) {
            if (has(ts.getJSONObject(i).getJSONArray("subject"), v.getLong("id"))) albums.put(ts.getJSONObject(i));
        }
        return d.put("links", links).put("related", related).put("albums", albums).put("viewmode", 0)
                .put("page_url", "http://media-api.example/media/detail?id=" + v.getLong("id"));
    }

    static JSONObject actor(JSONObject a) throws Exception {
        JSONArray works = new JSONArray();
        for (JSONObject v : all()) if (has(v.getJSONArray("actors"), a.getLong("id"))) works.put(v);
        return new JSONObject(a.toString()).put("videos", works);
    }

    /** The search-result form of a video (VideoInfo.parseSearchResult). */
    static JSONObject brief(JSONObject v) throws Exception {
        return new JSONObject().put("mediaid", v.getLong("id")).put("medianame", v.getString("name"))
                .put("posterurl", v.getString("poster")).put("setcount", v.getInt("total_ep"))
                .put("setnow", v.getInt("current_ep")).put("src", v.getString("src"))
                .put("category", v.getJSONArray("category")).put("available_sources", v.getJSONArray("available_sources"));
    }

    /**
     * Videos whose name, tags or actors contain "kw", limited to the sources in "src" when given: the
     * catalogue's without a "src" (they open their detail); then, when "src" asks for tvmore, the TV-More
     * programs (TvMoreListing's data) whose title contains "kw", with "src" tvmore (played in its app).
     */
    static JSONObject search(Map<String, String> q) throws Exception {
        String kw = q.getOrDefault("kw", "").trim();
        List<String> srcs = new ArrayList<>();
        for (String s : q.getOrDefault("src", "").split(",")) if (!s.trim().isEmpty()) srcs.add(s.trim());
        JSONArray found = new JSONArray();
        for (JSONObject v : all()) {
            if (kw.isEmpty()) break;
            boolean hit = v.getString("name").contains(kw) || has(v.getJSONArray("tags"), kw);
            JSONArray ids = v.getJSONArray("actors");
            for (int i = 0; i < ids.length() && !hit; i++) {
                JSONObject a = byId(data().getJSONArray("actors"), ids.getLong(i));
                hit = a != null && a.getString("name").contains(kw);
            }
            if (!srcs.isEmpty()) {
                boolean src = false;
                for (String s : srcs) src |= has(v.getJSONArray("available_sources"), s);
                hit &= src;
            }
            if (hit) {
                JSONObject r = brief(v);
                r.remove("src");
                found.put(r);
            }
        }
        if (!kw.isEmpty() && srcs.contains("tvmore")) {
            JSONObject programs = TvMoreListing.data().getJSONObject("programs");
            JSONArray codes = programs.names();
            for (int c = 0; c < codes.length(); c++) {
                JSONArray ps = programs.getJSONArray(codes.getString(c));
                for (int i = 0; i < ps.length(); i++) {
                    JSONObject p = ps.getJSONObject(i);
                    if ("1".equals(p.optString("linkType")) && p.getString("title").contains(kw)) {
                        found.put(new JSONObject().put("medianame", p.getString("title")).put("posterurl", p.getString("imgUrl")).put("src", "tvmore"));
                    }
                }
            }
        }
        return page(found, q).put("flag", true).put("can_search", true)
                .put("other_store_url", "").put("other_store_script", "");
    }

    /** Favourites (savedSet) and play history (ci, source, percent): GET lists, POST ?action=add|delete. */
    static void saved(HttpExchange ex, Map<Long, JSONObject> store, boolean favorite) throws Exception {
        Map<String, String> q = CloudStandIn.query(ex);
        String action = q.getOrDefault("action", "list");
        synchronized (store) {
            if (action.equals("add")) {
                JSONObject body;
                try {
                    body = new JSONObject(CloudStandIn.body(ex));
                } catch (JSONException e) {
                    fail(ex, 400, "bad body");
                    return;
                }
                JSONObject v = video(body.optLong("id"));
                if (v == null) {
                    fail(ex, 404, "no such media");
                    return;
                }
                JSONObject rec = brief(v).put("ts", System.currentTimeMillis());
                if (favorite) {
                    rec.put("content", new JSONObject().put("savedSet", body.optInt("savedSet")).toString());
                } else {
                    JSONObject info = new JSONObject().put("id", v.getLong("id")).put("name", v.getString("name"))
                            .put("posterurl", v.getString("poster")).put("category", v.getJSONArray("category").optString(0))
                            .put("setcount", v.getInt("total_ep")).put("current_ep", v.getInt("current_ep"));
                    rec.put("mediainfo", info.toString()).put("ci", body.optInt("ci", 1))
                            .put("source", body.optString("source", v.getString("src")))
                            .put("percent", String.valueOf(body.optDouble("percent", 0)))
                            .put("date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
                }
                store.remove(v.getLong("id"));
                store.put(v.getLong("id"), rec);
                ok(ex, rec);
            } else if (action.equals("delete")) {
                JSONArray deleted = new JSONArray();
                for (String id : q.getOrDefault("ids", "").split(",")) {
                    if (store.remove(longOf(id)) != null) deleted.put(longOf(id));
                }
                ok(ex, deleted);
            } else {
                List<JSONObject> recs = new ArrayList<>(store.values());
                java.util.Collections.reverse(recs);
                ok(ex, new JSONArray(recs));
            }
        }
    }

    static JSONArray commentList(Map<String, String> q, boolean hot) throws Exception {
        data();
        String media = q.getOrDefault("mediaid", "");
        List<JSONObject> out = new ArrayList<>();
        synchronized (comments) {
            for (JSONObject c : comments) if (c.optString("programid").equals(media)) out.add(c);
        }
        if (hot) out.sort(Comparator.comparing((JSONObject c) -> c.optInt("agree_count")).reversed());
        else out.sort(Comparator.comparing((JSONObject c) -> c.optLong("create_time")).reversed());
        JSONObject page = page(new JSONArray(out), q);
        JSONArray list = page.getJSONArray("list");
        for (int i = 0; i < list.length(); i++) list.getJSONObject(i).put("total_count", out.size());
        return list;
    }

    /** Stores a posted comment (the JSON of the app's VideoComment); an empty text is refused. */
    static void postComment(HttpExchange ex) throws Exception {
        data();
        JSONObject c;
        try {
            c = new JSONObject(CloudStandIn.body(ex));
        } catch (JSONException e) {
            fail(ex, 400, "bad body");
            return;
        }
        if (c.optString("text_content").trim().isEmpty() || c.optString("programid").isEmpty()) {
            fail(ex, 400, "empty comment");
            return;
        }
        synchronized (comments) {
            c.put("_id", "n" + (nextComment++)).put("create_time", System.currentTimeMillis()).put("agree_count", 0);
            String reply = c.optString("i_reply_comment_id");
            for (JSONObject o : comments) if (!reply.isEmpty() && o.optString("_id").equals(reply)) c.put("i_reply_comment", o);
            comments.add(c);
        }
        CloudStandIn.log("comment on " + c.optString("programid") + ": " + c.optString("text_content"));
        ok(ex, new JSONObject().put("_id", c.getString("_id")));
    }

    static boolean has(JSONArray arr, Object value) {
        for (int i = 0; i < arr.length(); i++) {
            Object o = arr.opt(i);
            if (o != null && (o.equals(value) || (o instanceof Number && value instanceof Number
                    && ((Number) o).longValue() == ((Number) value).longValue()))) return true;
        }
        return false;
    }

    static long longOf(String s) {
        try {
            return s == null ? -1 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
