/*
 * Stand-in for the account service's user cards (http://api.account.example/pass/usersCard?ids=ID):
 * the card of the sign-in stand-in's account (data/account_cards.json, by user id); an unknown id
 * gets an empty list.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountCardApi {

    static void register(HttpServer http) {
        CloudStandIn.route(http, "/pass/usersCard", ex -> {
            try {
                String ids = CloudStandIn.query(ex).getOrDefault("ids", "");
                JSONObject cards = new JSONObject(CloudStandIn.data("account_cards.json"));
                JSONArray list = new JSONArray();
                if (cards.has(ids)) list.put(cards.getJSONObject(ids));
                CloudStandIn.json(ex, new JSONObject().put("result", "ok")
                        .put("data", new JSONObject().put("list", list)).toString());
            } catch (org.json.JSONException e) {
                throw new java.io.IOException(e);
            }
        });
    }
}
