/*
 * Stand-in for the cloud services that can't be had here (app and video catalogue, comments,
 * screenshot feed, feedback, config, third-party video listing, download service, remote relay):
 * one HTTP program on this machine with its data in small JSON files under data/. The code's host
 * names reach it through -Djdk.net.hosts.file=stubs/standin/hosts. Each service is its own class
 * that adds its paths in start().
 * Run: mvn -q compile exec:java -Dexec.mainClass=standin.cloud.CloudStandIn -Dexec.classpathScope=compile
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class CloudStandIn {

    public static final int HTTP_PORT = Integer.getInteger("standin.cloud.port", 80);
    private static HttpServer http;

    public static synchronized void start() throws IOException {
        if (http != null) return;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 50);
        } catch (BindException e) {
            log("port " + HTTP_PORT + " in use, left to the copy already running");
            http = HttpServer.create();
            return;
        }
        // Each service adds its paths here: SomeApi.register(http);
        AppStoreApi.register(http);
        VideoInfoApi.register(http);
        ConfigApi.register(http);
        ThirdPartyStoreApi.register(http);
        StatsApi.register(http);
        MediaApi.register(http);
        NextEpisodeApi.register(http);
        TvMoreListing.register(http);
        BinderApi.register(http);
        RemoteRelayApi.register();
        PosterImages.register(http);
        ScreenshotFeedApi.register(http);
        FileStoreApi.register(http);
        UpgradeApi.register(http);
        FeedbackApi.register(http);
        AccountCardApi.register(http);
        XunleiCloud.register(http);
        ShopApi.start();
        http.start();
    }

    /** Reads a data file of this stand-in (stubs/standin/cloud/data/NAME) from the classpath or the source tree. */
    public static String data(String name) throws IOException {
        InputStream in = CloudStandIn.class.getResourceAsStream("data/" + name);
        if (in == null) in = new java.io.FileInputStream("stubs/standin/cloud/data/" + name);
        try (InputStream s = in) {
            return new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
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

    public static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    public static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    public static void json(HttpExchange ex, String body) throws IOException {
        reply(ex, 200, "application/json; charset=utf-8", body);
    }

    /** Adds a path prefix to the server, logging each request. */
    public static void route(HttpServer server, String prefix, HttpHandler handler) {
        server.createContext(prefix, ex -> {
            log(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI());
            try {
                handler.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                reply(ex, 500, "text/plain", String.valueOf(e));
            }
        });
    }

    public static void log(String line) {
        System.out.println("[cloud] " + line);
    }

    public static void main(String[] args) throws Exception {
        start();
        log("cloud stand-in listening on 127.0.0.1:" + HTTP_PORT);
        Thread.currentThread().join();
    }
}
