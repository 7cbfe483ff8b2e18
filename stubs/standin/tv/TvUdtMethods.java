/*
 * Stand-in for the TV: the UDT methods (on 6093, through TvMilinkUdt) that the phone's
 * UDTClientManager calls (the app ones are TvAppsUdt's) — sendIntent, the top activity, share
 * info (what plays), the Bluetooth MAC, longPressHome, screenshot, bullet status, identity — answered from TvState; each call is logged by TvMilinkUdt.
 */
package standin.tv;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;

public class TvUdtMethods {

    /** A 1x1 PNG, the screenshot the TV gives. */
    static final byte[] SCREENSHOT = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    public static void register(TvState state) {
        TvMilinkUdt.method("sendIntent", args -> {
            state.lastIntent = lastString(args);
            return TvMilinkUdt.Reply.ok(new JSONObject());
        });
        TvMilinkUdt.method("getTopExecutingPackageName", args -> TvMilinkUdt.Reply.ok(new JSONObject()
                .put("packageName", state.topPackage).put("className", state.topClass)
                .put("shortClassName", state.topClass.substring(state.topClass.lastIndexOf('.')))
                .put("isSystemApp", true)));
        TvMilinkUdt.method("getShareInfo", args -> {
            if (state.playingMediaId < 0) return failure("nothing playing");
            return TvMilinkUdt.Reply.ok(new JSONObject().put("OnlineMediaInfo", new JSONObject()
                    .put("mediaId", state.playingMediaId).put("mediaCi", state.playingCi)
                    .put("mediaName", state.playingName)));
        });
        TvMilinkUdt.method("getBluetoothMac", args -> TvMilinkUdt.Reply.ok(
                new JSONObject().put("bluetooth_mac", state.bluetoothMac)));
        TvMilinkUdt.method("longPressHome", args -> {
            state.longPressHomeCount++;
            return TvMilinkUdt.Reply.ok(new JSONObject());
        });
        TvMilinkUdt.method("getScreenshotBitmap", args -> new TvMilinkUdt.Reply(0,
                new JSONObject().put("length", SCREENSHOT.length), "", SCREENSHOT));
        TvMilinkUdt.method("getBulletStatus", args -> TvMilinkUdt.Reply.ok(new JSONObject().put("isOn", false)));
        TvMilinkUdt.method("getIdentity", args -> TvMilinkUdt.Reply.ok(new JSONObject()
                .put("userId", "").put("deviceId", state.mac).put("platformId", state.platformId)));
    }

    private static String lastString(JSONArray args) {
        for (int i = args.length() - 1; i >= 0; i--) {
            Object o = args.opt(i);
            if (o instanceof String) return (String) o;
        }
        return "";
    }

    private static TvMilinkUdt.Reply failure(String message) {
        return new TvMilinkUdt.Reply(1, new JSONObject(), message, new byte[0]);
    }
}
