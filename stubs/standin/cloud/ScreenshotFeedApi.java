/*
 * Stand-in for the screenshot-show service (screenshot.tvassistant.example): the shared feed of TV
 * screenshots. Under /screenshot: topics/banner, topics/hot, list (by time or likes, by topic or
 * media id, paged), comments, replies and replies/count (comments on a user's screenshots since a
 * time), POST praise, praise/cancel, comment and share. Starts from data/screenshots.json and keeps
 * what is posted in memory. Answers {"status":0,"data":...}. The pictures of its data (/img/...)
 * are all the same small PNG.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScreenshotFeedApi {
    private static JSONObject state;

    /** Back to data/screenshots.json, as the service starts. */
    public static synchronized void reset() {
        state = null;
    }

    public static void register(HttpServer http) {
        CloudStandIn.route(http, "/screenshot", ex -> {
            try {
                handle(ex);
            } catch (java.io.IOException e) {
                throw e;
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
        });
        CloudStandIn.route(http, "/img/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, PosterImages.POSTER.length);
            ex.getResponseBody().write(PosterImages.POSTER);
            ex.close();
        });
    }

    private static synchronized void handle(HttpExchange ex) throws Exception {
        if (state == null) state = new JSONObject(CloudStandIn.data("screenshots.json"));
        String path = ex.getRequestURI().getPath().substring("/screenshot".length());
        Map<String, String> q = CloudStandIn.query(ex);
        JSONObject body = "POST".equals(ex.getRequestMethod()) ? new JSONObject(CloudStandIn.body(ex)) : null;
        JSONArray shots = state.getJSONArray("shots");
        Object data;
        switch (path) {
            case "/topics/banner":
                data = new JSONObject().put("banners", state.getJSONArray("banners"));
                break;
            case "/topics/hot":
                data = new JSONObject().put("topics", state.getJSONArray("topics"));
                break;
            case "/list": {
                List<JSONObject> list = new ArrayList<>();
                for (int i = 0; i < shots.length(); i++) {
                    JSONObject s = shots.getJSONObject(i);
                    if (q.containsKey("topic") && !s.optString("subject").contains("#" + q.get("topic") + "#")) continue;
                    if (q.containsKey("mediaid") && s.optLong("media_id") != Long.parseLong(q.get("mediaid"))) continue;
                    list.add(s);
                }
                String key = "hot".equals(q.get("sort")) ? "appraise" : "create_time";
                list.sort((a, b) -> Long.compare(b.optLong(key), a.optLong(key)));
                data = page(list, q);
                break;
            }
            case "/comments":
                data = page(comments(c -> c.optString("shot_id").equals(q.get("id"))), q);
                break;
            case "/replies": {
                long since = Long.parseLong(q.getOrDefault("timestamp", "0"));
                List<JSONObject> replies = new ArrayList<>();
                for (JSONObject c : comments(c -> ownerOf(c) == Long.parseLong(q.get("userid")) && c.optLong("create_time") > since)) {
                    replies.add(new JSONObject(c.toString()).put("photo", shotBy("id", c.optString("shot_id"))));
                }
                data = page(replies, q);
                break;
            }
            case "/replies/count": {
                List<JSONObject> mine = comments(c -> String.valueOf(ownerOf(c)).equals(q.get("userid")));
                long first = Long.MAX_VALUE;
                for (JSONObject c : mine) first = Math.min(first, c.optLong("create_time"));
                data = new JSONObject().put("total", mine.size()).put("timestamp", mine.isEmpty() ? 0 : first - 1);
                break;
            }
            case "/praise":
            case "/praise/cancel": {
                JSONObject s = shotBy("content_md5", body.getString("content_md5"));
                if (s == null) { CloudStandIn.json(ex, "{\"status\":404}"); return; }
                s.put("appraise", Math.max(0, s.optInt("appraise") + (path.equals("/praise") ? 1 : -1)));
                data = s;
                break;
            }
            case "/comment": {
                if (shotBy("id", body.getString("id")) == null) { CloudStandIn.json(ex, "{\"status\":404}"); return; }
                JSONObject c = new JSONObject().put("id", "c" + (state.getJSONArray("comments").length() + 1))
                        .put("shot_id", body.getString("id")).put("comment", body.getString("comment"))
                        .put("user_id", Long.parseLong(body.getString("userid"))).put("miliao_nick", body.getString("userid"))
                        .put("create_time", System.currentTimeMillis());
                if (body.has("reply_to")) c.put("reply_to", body.getString("reply_to"));
                state.getJSONArray("comments").put(c);
                data = c;
                break;
            }
            case "/share": {
                JSONObject s = new JSONObject().put("id", "s" + (shots.length() + 1))
                        .put("user_id", Long.parseLong(body.getString("userid"))).put("url", body.getString("url"))
                        .put("subject", body.getString("subject")).put("content_md5", body.getString("content_md5"))
                        .put("appraise", 0).put("create_time", System.currentTimeMillis());
                shots.put(s);
                data = s;
                break;
            }
            default:
                CloudStandIn.reply(ex, 404, "text/plain", "no such path");
                return;
        }
        CloudStandIn.json(ex, new JSONObject().put("status", 0).put("data", data).toString());
    }

    private static long ownerOf(JSONObject comment) throws Exception {
        JSONObject s = shotBy("id", comment.optString("shot_id"));
        return s == null ? -1 : s.optLong("user_id");
    }

    private static JSONObject shotBy(String key, String value) throws Exception {
        JSONArray shots = state.getJSONArray("shots");
        for (int i = 0; i < shots.length(); i++) {
            if (shots.getJSONObject(i).optString(key).equals(value)) return shots.getJSONObject(i);
        }
        return null;
    }

    interface Test { boolean ok(JSONObject c) throws Exception; }

    private static List<JSONObject> comments(Test test) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = state.getJSONArray("comments");
        for (int i = 0; i < all.length(); i++) if (test.ok(all.getJSONObject(i))) list.add(all.getJSONObject(i));
        list.sort((a, b) -> Long.compare(b.optLong("create_time"), a.optLong("create_time")));
        return list;
    }

    private static JSONObject page(List<JSONObject> list, Map<String, String> q) throws Exception {
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        int size = Integer.parseInt(q.getOrDefault("pagesize", "10"));
        JSONArray docs = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) docs.put(list.get(i));
        return new JSONObject().put("total", list.size()).put("docs", docs);
    }
}
