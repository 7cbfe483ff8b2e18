/*
 * Stand-in for the app's statistics server (stat.tvassistant.example): takes the form POSTs of
 * StatisticsReporter and keeps them; GET /stat/records lists them, one a line.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatsApi {
    public static final List<String> RECORDS = new CopyOnWriteArrayList<>();

    static void register(HttpServer http) {
        CloudStandIn.route(http, "/stat/upload", ex -> {
            String body = CloudStandIn.body(ex);
            RECORDS.add(body);
            CloudStandIn.json(ex, "{\"result\":\"ok\"}");
        });
        // what was uploaded, one record a line (for a run or a test to read back)
        CloudStandIn.route(http, "/stat/records", ex ->
                CloudStandIn.reply(ex, 200, "text/plain; charset=utf-8", String.join("\n", RECORDS)));
    }
}
