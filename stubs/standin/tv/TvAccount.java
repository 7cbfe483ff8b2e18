/*
 * Stand-in for the TV's account on its HTTP API (6095), for the toolbox's TV-account screen:
 * GET /account?action=getState answers the signed-in account kept in TvState.account (data
 * {"account": name or null}); GET /account?action=addNew&data=AES(JSON) signs in. The phone's
 * data must be readable (its AES IV is blanked in the app), so unreadable data is refused.
 */
package standin.tv;

import org.json.JSONObject;

public class TvAccount {

    static void register(final TvState state) {
        TvHttpApi.action("getState", (ex, q) -> TvHttpApi.json(ex, new JSONObject().put("status", 0)
                .put("msg", "success").put("data", new JSONObject().put("account", String.valueOf(state.account)).toString())));
        TvHttpApi.action("addNew", (ex, q) -> {
            String data = q.get("data");
            JSONObject login = null;
            try {
                login = new JSONObject(data);
            } catch (Exception e) {
                // encrypted or missing: nothing the stand-in can read
            }
            String name = login == null ? null : login.optString("name", null);
            if (name == null || name.isEmpty() || login.optString("password", "").isEmpty()) {
                TvStandIn.log("account: sign-in refused, unreadable data " + data);
                TvHttpApi.json(ex, new JSONObject().put("status", 0).put("msg", "fail"));
                return;
            }
            state.account = name;
            TvStandIn.log("account: signed in " + name);
            TvHttpApi.json(ex, new JSONObject().put("status", 0).put("msg", "success"));
        });
    }
}
