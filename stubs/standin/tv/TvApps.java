/*
 * Stand-in for the TV: its installed apps (started from data/installed_apps.json), changed by an
 * install (from the app store by id, or an uploaded APK), an uninstall and a cache clear. The links
 * (HTTP 6095, social RPC, UDT) answer from here.
 */
package standin.tv;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TvApps {
    /** package name -> {package, label, verName, verCode, totalSize, system, cacheBytes} */
    private final Map<String, JSONObject> apps = new LinkedHashMap<>();
    /** APK files received through the upload, by file name */
    public final List<String> uploads = new ArrayList<>();

    public TvApps() {
        try (InputStream in = openData("data/installed_apps.json")) {
            JSONArray list = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                JSONObject app = list.getJSONObject(i);
                app.put("cacheBytes", 1048576);
                apps.put(app.getString("package"), app);
            }
        } catch (Exception e) {
            throw new IllegalStateException("installed_apps.json: " + e);
        }
    }

    private static InputStream openData(String name) throws java.io.IOException {
        InputStream in = TvApps.class.getResourceAsStream(name);
        return in != null ? in : new FileInputStream("stubs/standin/tv/" + name);
    }

    public synchronized List<JSONObject> list() {
        return new ArrayList<>(apps.values());
    }

    public synchronized JSONObject get(String pkg) {
        return apps.get(pkg);
    }

    public synchronized void install(String pkg, String label, String verName, int verCode, long size) {
        JSONObject app = new JSONObject();
        try {
        app.put("package", pkg).put("label", label).put("verName", verName).put("verCode", verCode)
                .put("totalSize", size).put("system", false).put("cacheBytes", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        apps.put(pkg, app);
        TvStandIn.log("installed " + pkg + " " + verName);
    }

    public synchronized boolean uninstall(String pkg) {
        boolean done = apps.remove(pkg) != null;
        TvStandIn.log("uninstall " + pkg + (done ? "" : " (not installed)"));
        return done;
    }

    public synchronized boolean clearCache(String pkg) {
        JSONObject app = apps.get(pkg);
        try {
            if (app != null) app.put("cacheBytes", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        TvStandIn.log("clear cache " + pkg + (app != null ? "" : " (not installed)"));
        return app != null;
    }

    public synchronized boolean open(String pkg) {
        TvStandIn.log("open app " + pkg + (apps.containsKey(pkg) ? "" : " (not installed)"));
        return apps.containsKey(pkg);
    }

    /**
     * The app an install by store id means, as {package, name, ver_name, ver_code, size}: type 1 is
     * an id of the Dangbei market, 3 one of the Shafa store, anything else the TV's own app store.
     */
    public static JSONObject storeApp(String appId, int type) throws java.io.IOException, JSONException {
        if (type != 1 && type != 3) return standin.cloud.AppStoreApi.findApp(appId);
        JSONObject app = standin.cloud.ThirdPartyStoreApi.find(type == 1 ? "dangbei" : "shafa", appId);
        if (app == null) return null;
        boolean db = type == 1;
        String size = app.getString(db ? "size" : "file_size");
        return new JSONObject().put("package", app.getString(db ? "packagename" : "package_name"))
                .put("name", app.getString(db ? "title" : "name")).put("ver_name", app.getString(db ? "version" : "version_name"))
                .put("ver_code", String.valueOf(app.getInt(db ? "versioncode" : "version_code")))
                .put("size", (int) (Double.parseDouble(size.replace("M", "")) * 1048576));
    }

    /** The reply of the social RPC getInstalledPackages: [{package, verName, label, totalSize, verCode}]. */
    public synchronized JSONArray rpcList() throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject app : apps.values()) {
            array.put(new JSONObject().put("package", app.getString("package")).put("verName", app.getString("verName"))
                    .put("label", app.getString("label")).put("totalSize", String.valueOf(app.getLong("totalSize")))
                    .put("verCode", app.getInt("verCode")));
        }
        return array;
    }
}
