/*
 * Stand-in for the next-episode lookup of the remote (http://media.example/media/next/ep?ott&id&ci):
 * the detail of the series that plays when it has an episode after ci (data/media.json, as MediaApi),
 * else {"status":1}.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

public class NextEpisodeApi {

    public static void register(HttpServer http) {
        MediaApi.route(http, "/media/next/ep", ex -> {
            Map<String, String> q = CloudStandIn.query(ex);
            long id = Long.parseLong(q.getOrDefault("id", "0"));
            int ci = Integer.parseInt(q.getOrDefault("ci", "0"));
            JSONArray videos = MediaApi.data().getJSONArray("videos");
            for (int i = 0; i < videos.length(); i++) {
                JSONObject v = videos.getJSONObject(i);
                if (v.getLong("id") == id && ci < v.optInt("total_ep")) {
                    JSONObject next = new JSONObject(v.toString()).put("current_ep", ci + 1);
                    CloudStandIn.json(ex, new JSONObject().put("status", 0).put("data", next).toString());
                    return;
                }
            }
            CloudStandIn.json(ex, new JSONObject().put("status", 1).put("msg", "no next episode").toString());
        });
    }
}
