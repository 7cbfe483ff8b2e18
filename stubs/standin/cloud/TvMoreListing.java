/*
 * Stand-in for the third-party video listing of the TV-More app (vod.tvmore.com.cn/Service/V2):
 * Subject (a subject's items), queryPrograms and container (a category's programs, paged by
 * pageIndex/pageSize). Data: data/tvmore.json. Unknown codes answer an empty list.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

public class TvMoreListing {

    private static JSONObject data;

    public static synchronized JSONObject data() throws Exception {
        if (data == null) data = new JSONObject(CloudStandIn.data("tvmore.json"));
        return data;
    }

    interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    static void route(HttpServer http, String path, Handler h) {
        CloudStandIn.route(http, path, ex -> {
            try {
                h.handle(ex);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
    }

    public static void register(HttpServer http) {
        route(http, "/Service/V2/Subject", ex -> {
            String code = CloudStandIn.query(ex).get("code");
            JSONArray items = data().getJSONObject("subjects").optJSONArray(code == null ? "" : code);
            JSONObject entity = new JSONObject().put("items", items == null ? new JSONArray() : items);
            JSONObject subject = new JSONObject().put("code", code).put("subjectItems", new JSONArray().put(entity));
            CloudStandIn.json(ex, new JSONObject().put("status", 200).put("subject", subject).toString());
        });
        route(http, "/Service/V2/queryPrograms", ex -> CloudStandIn.json(ex, programs(CloudStandIn.query(ex))));
        route(http, "/Service/V2/container", ex -> CloudStandIn.json(ex, programs(CloudStandIn.query(ex))));
    }

    /** One page of a category's programs: {"data":[{"title","pageCount","items":[...]}]}. */
    static String programs(Map<String, String> q) throws Exception {
        String code = q.getOrDefault("code", "");
        int pageSize = Math.max(1, intOf(q.get("pageSize"), 30));
        int pageIndex = Math.max(1, intOf(q.get("pageIndex"), 1));
        JSONArray all = data().getJSONObject("programs").optJSONArray(code);
        if (all == null) all = new JSONArray();
        JSONArray page = new JSONArray();
        for (int i = (pageIndex - 1) * pageSize; i < all.length() && i < pageIndex * pageSize; i++) {
            page.put(all.get(i));
        }
        int pageCount = (all.length() + pageSize - 1) / pageSize;
        JSONObject entity = new JSONObject().put("title", code).put("pageCount", pageCount).put("items", page);
        return new JSONObject().put("status", 200).put("data", new JSONArray().put(entity)).toString();
    }

    static int intOf(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
