/*
 * Stand-in for the maker's cloud list of bound TVs (CloudBinderManager): POST binder/v1/{list,add,
 * alias,remove} with the account (userId) and its service token; answers
 * {"status":0,"data":[{"tv_data":"…","cell_data":"…"}]}, status 18 when the token is missing or
 * "expired…".
 * The lists start from data/binders.json (by user) and live in memory.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BinderApi {
    /** user id -> (TV mac -> {"tv_data","cell_data"}) */
    static final Map<String, Map<String, JSONObject>> BINDERS = new HashMap<>();

    public static void register(HttpServer http) throws IOException {
        try {
            seed(new JSONObject(CloudStandIn.data("binders.json")));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        CloudStandIn.route(http, "/binder/v1/", ex -> {
            try {
                handle(ex);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }

    static void seed(JSONObject seed) throws JSONException {
        for (java.util.Iterator<String> it = seed.keys(); it.hasNext(); ) {
            String user = it.next();
            JSONArray list = seed.getJSONArray(user);
            for (int i = 0; i < list.length(); i++) {
                JSONObject b = list.getJSONObject(i);
                of(user).put(new JSONObject(b.getString("tv_data")).getString("mac"), b);
            }
        }
    }

    static void handle(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> form = form(CloudStandIn.body(ex));
        String user = form.getOrDefault("userId", "");
        JSONObject answer = new JSONObject().put("status", 0);
        String op = ex.getRequestURI().getPath().substring("/binder/v1/".length());
        synchronized (BINDERS) {
            String token = form.getOrDefault("serviceToken", "");
        if (token.isEmpty() || token.startsWith("expired")) {
                answer.put("status", 18).put("msg", "token is invalid");
            } else if (op.equals("list")) {
                answer.put("data", new JSONArray(of(user).values()));
            } else if (op.equals("add") || op.equals("alias")) {
                String mac = form.get("mac");
                JSONObject b = of(user).getOrDefault(mac, new JSONObject());
                if (form.containsKey("tv_data")) b.put("tv_data", form.get("tv_data"));
                b.put("cell_data", form.getOrDefault("cell_data", "{}"));
                if (b.has("tv_data")) of(user).put(mac, b);
                else answer.put("status", 404).put("msg", "no such binder");
            } else if (op.equals("remove")) {
                if (of(user).remove(form.get("mac")) == null) answer.put("status", 404).put("msg", "no such binder");
            } else {
                answer.put("status", 400);
            }
        }
        CloudStandIn.log("binder " + op + " for " + user + ": status " + answer.getInt("status"));
        CloudStandIn.json(ex, answer.toString());
    }

    static Map<String, JSONObject> of(String user) {
        return BINDERS.computeIfAbsent(user, u -> new LinkedHashMap<>());
    }

    static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<>();
        for (String kv : body.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
