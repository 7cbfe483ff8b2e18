/*
 * Stand-in for the TV's system upgrade on its HTTP API (6095): /controller?action=upgrade starts the
 * TV's own download of its new system (TvState.upgradeRequested) and answers request_result 200.
 */
package standin.tv;

import org.json.JSONObject;

public class TvUpgrade {

    static void register(final TvState state) {
        TvHttpApi.action("upgrade", (ex, q) -> {
            state.upgradeRequested = true;
            TvStandIn.log("upgrade requested");
            TvHttpApi.json(ex, new JSONObject().put("request_result", 200));
        });
    }
}
