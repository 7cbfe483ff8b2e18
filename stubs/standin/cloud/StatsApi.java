/*
 * Stand-in for the app's statistics server (stat.tvassistant.example): takes the form POSTs of
 * StatisticsReporter, keeps the last ones and logs each record's type.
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
    }
}
