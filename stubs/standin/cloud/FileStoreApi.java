/*
 * Stand-in for the Galaxy FDS file store that ScreenShotSubmitActivity uploads to
 * (files.fds.example for uploads, cdn.fds.example for reading back). PUT /BUCKET/OBJECT with an
 * "SSO token:appId" Authorization header stores the bytes in memory; GET answers them. Buckets
 * served: mitv-assistant-screenshot.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileStoreApi {
    public static final Map<String, byte[]> OBJECTS = new ConcurrentHashMap<>();

    static void register(HttpServer http) {
        CloudStandIn.route(http, "/mitv-assistant-screenshot/", ex -> {
            String path = ex.getRequestURI().getPath();
            if ("PUT".equals(ex.getRequestMethod())) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("SSO ") || auth.startsWith("SSO null:")) {
                    CloudStandIn.reply(ex, 401, "text/plain", "no credential");
                    return;
                }
                OBJECTS.put(path, ex.getRequestBody().readAllBytes());
                CloudStandIn.json(ex, "{\"objectName\":\"" + path + "\"}");
            } else if (OBJECTS.containsKey(path)) {
                byte[] bytes = OBJECTS.get(path);
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
                ex.close();
            } else {
                CloudStandIn.reply(ex, 404, "text/plain", "no such object");
            }
        });
    }
}
