/*
 * Stand-in for the app's config service (config.host.example): GET /config answers the settings
 * of data/config.json ({"status":0,"data":[{"id","value"}]}, each value JSON text).
 */
package standin.cloud;

import com.sun.net.httpserver.HttpServer;

public class ConfigApi {

    public static void register(HttpServer http) {
        CloudStandIn.route(http, "/config", ex -> CloudStandIn.json(ex, CloudStandIn.data("config.json")));
    }
}
