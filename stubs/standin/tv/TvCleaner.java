/*
 * Stand-in for the TV's cleaner on its HTTP API (6095), for the home screen's clean suggestion:
 * GET /generalA?action=systemCleanInfo answers the cleaner's score and what it can free (from
 * TvState.cleanScore/cleanCount/cleanSize); /controller?action=startapp&packagename=P brings the
 * app P to the front.
 */
package standin.tv;

import org.json.JSONObject;

public class TvCleaner {

    static void register(final TvState state) {
        TvHttpApi.action("systemCleanInfo", (ex, q) -> TvHttpApi.json(ex, new JSONObject()
                .put("request_result", 200)
                .put("request_result_string", new JSONObject()
                        .put("score", state.cleanScore)
                        .put("count", state.cleanCount)
                        .put("size", state.cleanSize).toString())));
        TvHttpApi.action("startapp", (ex, q) -> {
            state.topPackage = q.get("packagename");
            TvHttpApi.json(ex, new JSONObject().put("request_result", 200));
        });
    }
}
