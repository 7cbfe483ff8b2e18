/*
 * Stand-in for the app's upgrade check (config.host.example/assistant/checkupdate?package&versionCode):
 * answers the newest version of data/upgrade.json ({versionCode, changelog, url}); its url is served
 * here as a small file under /assistant/download/.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpServer;

public class UpgradeApi {

    public static void register(HttpServer http) {
        CloudStandIn.route(http, "/assistant/checkupdate", ex -> CloudStandIn.json(ex, CloudStandIn.data("upgrade.json")));
        CloudStandIn.route(http, "/assistant/download/", ex -> CloudStandIn.reply(ex, 200,
                "application/vnd.android.package-archive", "PK standin apk"));
    }
}
