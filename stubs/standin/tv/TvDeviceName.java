/*
 * Stand-in for the TV's renaming on its HTTP API (6095), for device management:
 * GET /general?action=modifyDeviceName&name&ts&sign keeps the new name in TvState.name when
 * sign = md5(salt + name + last 5 digits of ts) (VideoUtils.buildSignature), else refuses.
 */
package standin.tv;

import org.json.JSONObject;

public class TvDeviceName {

    static void register(final TvState state) {
        TvHttpApi.action("modifyDeviceName", (ex, q) -> {
            String name = q.get("name"), ts = q.get("ts");
            boolean ok = name != null && !name.isEmpty() && ts != null && ts.length() >= 5
                    && TvVolumeCapture.md5(TvVolumeCapture.SALT + name + ts.substring(ts.length() - 5)).equals(q.get("sign"));
            if (ok) {
                state.name = name;
                TvStandIn.log("device renamed to " + name);
            } else {
                TvStandIn.log("rename: bad signature, refused");
            }
            TvHttpApi.json(ex, new JSONObject().put("status", ok ? 0 : 3).put("msg", ok ? "success" : "sign error"));
        });
    }
}
