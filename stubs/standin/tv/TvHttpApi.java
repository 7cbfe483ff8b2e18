/*
 * Stand-in for the TV: its HTTP API on 6095. GET /controller?action=NAME runs the action registered
 * under NAME (add one with TvHttpApi.action("name", (ex, query) -> ...)); the app actions and the APK
 * upload are TvAppsHttp's. Anything else is 404.
 */
package standin.tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TvHttpApi {

    public static final int PORT = 6095;

    public interface Action {
        void handle(HttpExchange ex, Map<String, String> query) throws Exception;
    }

    private static final Map<String, Action> ACTIONS = new ConcurrentHashMap<>();

    /** Registers the answer of /controller?action=NAME. */
    public static void action(String name, Action action) {
        ACTIONS.put(name, action);
    }

    static {
        // the phone asks the TV to (re)start its social RPC service when a call to 9093 failed
        action("checkSocial", (ex, q) -> json(ex, new JSONObject().put("status", 0).put("msg", "success")));
    }

    private final TvState state;

    public TvHttpApi(TvState state) {
        this.state = state;
    }

    public void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        server.createContext("/", ex -> {
            try {
                Map<String, String> q = query(ex);
                String path = ex.getRequestURI().getPath();
                Action action = "/controller".equals(path) || "/generalA".equals(path) || "/general".equals(path) || "/account".equals(path) ? ACTIONS.get(q.get("action")) : null;
                if (action != null) {
                    TvStandIn.log("http " + q.get("action") + " " + q);
                    action.handle(ex, q);
                } else if (!TvAppsHttp.handle(ex, state.apps)) {
                    TvStandIn.log("http not found " + ex.getRequestURI());
                    reply(ex, 404, "text/plain", "not found");
                }
            } catch (Exception e) {
                e.printStackTrace();
                reply(ex, 500, "text/plain", String.valueOf(e));
            }
        });
        server.start();
    }

    public static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return map;
        for (String kv : q.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    public static void json(HttpExchange ex, JSONObject body) throws IOException {
        reply(ex, 200, "application/json; charset=utf-8", body.toString());
    }

    public static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
