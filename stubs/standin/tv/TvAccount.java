/*
 * Stand-in for the TV's account on its HTTP API (6095), for the toolbox's TV-account screen:
 * GET /account?action=getState answers the signed-in account kept in TvState.account (data
 * {"account": name or null}); GET /account?action=addNew&data=AES(JSON) signs in the name and
 * password it reads: base64 AES/CBC with a zero IV, its key the base64-decoded MD5 hex of the TV's
 * MAC (as AccountUtils.submitLogin makes it). Data it can't decrypt and read is refused.
 */
package standin.tv;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TvAccount {

    static void register(final TvState state) {
        TvHttpApi.action("getState", (ex, q) -> TvHttpApi.json(ex, new JSONObject().put("status", 0)
                .put("msg", "success").put("data", new JSONObject().put("account", String.valueOf(state.account)).toString())));
        TvHttpApi.action("addNew", (ex, q) -> {
            String data = q.get("data");
            JSONObject login = null;
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(TvVolumeCapture.md5(state.mac)), "AES"),
                        new IvParameterSpec(new byte[16]));
                login = new JSONObject(new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8));
            } catch (Exception e) {
                // missing, or not encrypted with the TV's key: nothing the stand-in can read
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
