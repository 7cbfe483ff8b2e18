/*
 * Stand-in for the TV: the app methods of its Milink UDT channel (6093), which the app screens call
 * through UDTClientManager's method invoker: getInstalledPackages (each app with its label and
 * system flag, the storage in extradata), installAppstoreApp (an app of the TV's store by id, its
 * download's progress reported first; a package in "failing" fails halfway),
 * openApp (the app comes to the top), uninstallApp and clearAppCache, reading and changing TvApps.
 * Registered after TvUdtMethods, so these answers replace its simpler getInstalledPackages and
 * installAppstoreApp. The invoker sends a timestamp first: the app's id or package is the second argument.
 */
package standin.tv;

import org.json.JSONArray;
import org.json.JSONObject;

public class TvAppsUdt {

    /** ApplicationInfo.FLAG_SYSTEM */
    private static final int FLAG_SYSTEM = 1;

    /** For tests: the packages whose installAppstoreApp fails halfway through its download. */
    public static final java.util.Set<String> failing = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static void register(TvState state) {
        TvMilinkUdt.method("getInstalledPackages", args -> {
            JSONArray pkgs = new JSONArray();
            for (JSONObject app : state.apps.list()) {
                JSONObject appInfo = new JSONObject().put("pkgName", app.getString("package"))
                        .put("name", app.getString("package")).put("label", app.getString("label"))
                        .put("flags", app.optBoolean("system") ? FLAG_SYSTEM : 0);
                pkgs.put(new JSONObject().put("pkgName", app.getString("package")).put("verCode", app.getInt("verCode"))
                        .put("verName", app.getString("verName")).put("cacheBytes", app.optLong("cacheBytes"))
                        .put("codeBytes", app.getLong("totalSize")).put("appInfo", appInfo.toString()));
            }
            return TvMilinkUdt.Reply.ok(new JSONObject().put("PkgInfos", pkgs)
                    .put("extradata", new JSONObject().put("total", 8000).put("free", 3500)));
        });
        TvMilinkUdt.method("installAppstoreApp", args -> {
            JSONObject app = standin.cloud.AppStoreApi.findApp(args.getString(1));
            if (app == null) {
                return new TvMilinkUdt.Reply(1, new JSONObject().put("errorcode", 404), "no such app", new byte[0]);
            }
            if (failing.contains(app.getString("package"))) {
                return new TvMilinkUdt.Reply(1, new JSONObject().put("errorcode", 500), "download failed", new byte[0])
                        .progress(app.getInt("size") / 2, app.getInt("size"));
            }
            state.apps.install(app.getString("package"), app.getString("name"), app.getString("ver_name"),
                    Integer.parseInt(app.getString("ver_code")), app.getLong("size"));
            TvMilinkUdt.Reply reply = TvMilinkUdt.Reply.ok(new JSONObject().put("package", app.getString("package")));
            int size = app.getInt("size");
            for (int step = 1; step <= 4; step++) {
                reply.progress(size * step / 4, size); // downloaded, then installed
            }
            return reply;
        });
        TvMilinkUdt.method("openApp", args -> {
            if (!state.apps.open(args.getString(1))) {
                return new TvMilinkUdt.Reply(1, new JSONObject(), "not installed", new byte[0]);
            }
            state.topPackage = args.getString(1);
            return TvMilinkUdt.Reply.ok(new JSONObject());
        });
        TvMilinkUdt.method("uninstallApp", args -> state.apps.uninstall(args.getString(1))
                ? TvMilinkUdt.Reply.ok(new JSONObject())
                : new TvMilinkUdt.Reply(1, new JSONObject(), "not installed", new byte[0]));
        TvMilinkUdt.method("clearAppCache", args -> state.apps.clearCache(args.getString(1))
                ? TvMilinkUdt.Reply.ok(new JSONObject())
                : new TvMilinkUdt.Reply(1, new JSONObject(), "not installed", new byte[0]));
    }
}
