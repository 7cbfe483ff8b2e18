/*
 * Stand-in for the TV: the app actions of its HTTP API on 6095, which the TV's HTTP link hands
 * over through handle(). /controller?action=getinstalledapp|uninstall|clearcache, the APK upload
 * of the phone (/request?action=isAlive for the TV version, /phoneAppInstallV2 with its session
 * check, multipart upload and closeSessionDialogue, and the older /phoneAppInstall (V1: getSessionId
 * opens a session whose four-digit code the TV shows and the phone's user enters, closeSessionDialogue,
 * then the upload with that session).
 */
package standin.tv;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TvAppsHttp {
    /** The TV version the upload's check reads (0x01000115: the session protocol, V2). */
    public static volatile long version = 0x01000115;
    /** The session code the TV shows on screen; "null" means no code is asked. */
    public static volatile String sessionCode = "null";
    /** The V1 session and the code the TV shows for it (null: none asked for yet). */
    static volatile String v1Session;
    public static volatile String v1Code;

    /** Answers the request if it is one of the app actions; false leaves it to the caller. */
    public static boolean handle(HttpExchange ex, TvApps apps) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        String action = q.get("action");
        if (path.equals("/controller") && "getinstalledapp".equals(action)) {
            TvStandIn.log("getinstalledapp");
            JSONArray list = new JSONArray();
            for (JSONObject app : apps.list()) {
                list.put(new JSONObject().put("PackageName", app.getString("package")).put("AppName", app.getString("label"))
                        .put("IconURL", "").put("UsedCount", 0));
            }
            json(ex, new JSONObject().put("status", 0).put("data", new JSONObject().put("AppInfo", list)));
        } else if (path.equals("/controller") && ("uninstall".equals(action) || "clearcache".equals(action))) {
            String pkg = q.get("packagename");
            boolean ok = "uninstall".equals(action) ? apps.uninstall(pkg) : apps.clearCache(pkg);
            json(ex, new JSONObject().put("status", ok ? 0 : 1));
        } else if (path.equals("/request") && "isAlive".equals(action)) {
            // the TV's identity too, which the phone's IP entry reads (IpInputPopup)
            json(ex, new JSONObject().put("status", 0).put("data", new JSONObject().put("version", String.valueOf(version))
                    .put("devicename", TvStandIn.STATE.name).put("platform", TvStandIn.STATE.platformId).put("mac", TvStandIn.STATE.mac)));
        } else if (path.equals("/phoneAppInstallV2") && "checkSessionId".equals(q.get("query"))) {
            String session = q.get("session");
            boolean ok = "null".equals(sessionCode) || sessionCode.equals(session);
            TvStandIn.log("apk upload session check " + session + (ok ? " accepted" : " asks for the code"));
            json(ex, new JSONObject().put("data_status", ok ? 200 : 408));
        } else if (path.equals("/phoneAppInstallV2") && "closeSessionDialogue".equals(q.get("query"))) {
            TvStandIn.log("apk upload dialogue closed");
            json(ex, new JSONObject().put("data_status", 200));
        } else if (path.equals("/phoneAppInstall") && "getSessionId".equals(q.get("query"))) {
            v1Session = java.util.UUID.randomUUID().toString();
            v1Code = String.format("%04d", new java.util.Random().nextInt(10000));
            TvStandIn.log("apk upload session opened, the TV shows the code " + v1Code);
            json(ex, new JSONObject().put("session_id", v1Session).put("verify_code", v1Code));
        } else if (path.equals("/phoneAppInstall") && "closeSessionDialogue".equals(q.get("query"))) {
            TvStandIn.log("apk upload code dialogue closed");
            json(ex, new JSONObject());
        } else if ((path.equals("/phoneAppInstallV2") || path.equals("/phoneAppInstall")) && "POST".equals(ex.getRequestMethod())) {
            upload(ex, apps, q.get("session"));
        } else {
            return false;
        }
        return true;
    }

    /** The multipart upload: one part "Filedata" whose file name is the app's name; the TV installs it. */
    private static void upload(HttpExchange ex, TvApps apps, String session) throws Exception {
        if (ex.getRequestURI().getPath().equals("/phoneAppInstallV2") && !"null".equals(sessionCode) && !sessionCode.equals(session)) {
            reply(ex, 403, "");
            return;
        }
        if (ex.getRequestURI().getPath().equals("/phoneAppInstall") && (v1Session == null || !v1Session.equals(session))) {
            reply(ex, 403, "");
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        byte[] body = out.toByteArray();
        String head = new String(body, 0, Math.min(body.length, 1024), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
        String file = ex.getRequestHeaders().getFirst("FileName");
        String label = m.find() ? m.group(1) : file;
        int start = -1;
        for (int i = 0; i + 3 < body.length && start < 0; i++) {
            if (body[i] == '\r' && body[i + 1] == '\n' && body[i + 2] == '\r' && body[i + 3] == '\n') start = i;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (start < 0 || label == null || type == null || !type.contains("boundary=")) {
            reply(ex, 400, "");
            return;
        }
        int size = body.length - start - 4 - ("\r\n--" + type.substring(type.indexOf("boundary=") + 9) + "--\r\n").length();
        apps.uploads.add(file);
        TvStandIn.log("apk upload " + file + " (" + size + " bytes)");
        java.io.File apk = java.io.File.createTempFile("upload", ".apk");
        java.nio.file.Files.write(apk.toPath(), java.util.Arrays.copyOfRange(body, start + 4, start + 4 + Math.max(size, 0)));
        String badging = badging(apk);
        apk.delete();
        Matcher p = Pattern.compile("package: name='([^']*)' versionCode='(\\d*)' versionName='([^']*)'").matcher(badging);
        if (!p.find()) {
            TvStandIn.log("apk upload " + file + ": not an APK");
            reply(ex, 415, "");
            return;
        }
        apps.install(p.group(1), label, p.group(3), p.group(2).isEmpty() ? 0 : Integer.parseInt(p.group(2)), size);
        reply(ex, 200, "");
    }

    /** What the TV's package installer reads from an APK (here: aapt dump badging). */
    private static String badging(java.io.File apk) {
        try {
            Process proc = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
            String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            proc.waitFor();
            return out;
        } catch (Exception e) {
            return "";
        }
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return map;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void json(HttpExchange ex, JSONObject body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        reply(ex, 200, body.toString());
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }
}
