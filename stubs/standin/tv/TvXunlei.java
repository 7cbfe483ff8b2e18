/*
 * Stand-in for the TV's downloader (Xunlei remote download) and its player of web addresses:
 * GET :9000/getsysinfo answers {"rtn":0,"data":{"bound","userid","disk","code"}}: its activation code
 * and disk from TvState, its binding asked from the download service (the cloud stand-in's
 * /peer?key=CODE on 127.0.0.1, port standin.cloud.port). The 6095 action "play" (url, name) plays a
 * web address: kept in TvState.playing / playUrl.
 */
package standin.tv;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class TvXunlei {
    public static final int PORT = 9000;

    static void register(final TvState state) throws IOException {
        TvHttpApi.action("play", (ex, q) -> {
            state.playing = q.get("name");
            state.playUrl = q.get("url");
            TvStandIn.log("play " + q.get("name") + " from " + q.get("url"));
            TvHttpApi.json(ex, new JSONObject().put("status", 0).put("msg", "success"));
        });
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 10);
        server.createContext("/getsysinfo", ex -> {
            try {
                JSONObject binding = new JSONObject();
                String cloud = "http://127.0.0.1:" + Integer.getInteger("standin.cloud.port", 80) + "/peer?key="
                        + URLEncoder.encode(state.xunleiCode, StandardCharsets.UTF_8);
                try (InputStream in = new URL(cloud).openStream()) {
                    binding = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optJSONObject("data");
                } catch (IOException e) {
                    TvStandIn.log("xunlei: the download service can't be reached: " + e);
                }
                JSONObject data = new JSONObject().put("bound", binding != null && binding.optBoolean("bound"))
                        .put("userid", binding == null ? null : binding.optString("userid", null))
                        .put("disk", state.xunleiDisk).put("code", state.xunleiCode);
                TvStandIn.log("xunlei: getsysinfo " + data);
                TvHttpApi.json(ex, new JSONObject().put("rtn", 0).put("data", data));
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
        server.start();
    }
}
