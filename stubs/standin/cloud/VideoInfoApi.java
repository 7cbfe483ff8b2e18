/*
 * Stand-in for the video-info service of VideoInfoLoader (its host is blank in the code, which the
 * JVM takes as this machine). Sign-in: HTTPS /security/bind (signed with the account's service token
 * and security key, data/video.json "accounts") or /security/generatedevicesecurity give the device a
 * token and key; /tvservice/login (signed with them) gives the user's stoken and skey, AES-encrypted
 * with the device key. /tvservice/getplayhistory and /getbookmark are signed with stoken/skey;
 * /tvservice/getmediadetail2 and /gethotsearchmedias with an empty token. A bad signature answers
 * status 106 (the client signs in again).
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VideoInfoApi {

    /** Device id -> {token, key} from bind; device id -> {stoken, skey, userId} from login. */
    private static final Map<String, String[]> DEVICES = new ConcurrentHashMap<>();
    private static final Map<String, String[]> USERS = new ConcurrentHashMap<>();

    interface Handler {
        void handle(HttpExchange ex) throws IOException, JSONException;
    }

    private static HttpHandler wrap(Handler handler) {
        return ex -> {
            try {
                handler.handle(ex);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        };
    }

    public static void register(HttpServer http) throws IOException {
        CloudTls.route("/security/bind", wrap(ex -> bind(ex, true)));
        CloudStandIn.route(http, "/security/generatedevicesecurity", wrap(ex -> bind(ex, false)));
        CloudStandIn.route(http, "/tvservice/login", wrap(VideoInfoApi::login));
        CloudStandIn.route(http, "/tvservice/getplayhistory", wrap(ex -> userList(ex, "history")));
        CloudStandIn.route(http, "/tvservice/getbookmark", wrap(ex -> userList(ex, "bookmarks")));
        CloudStandIn.route(http, "/tvservice/getmediadetail2", wrap(VideoInfoApi::detail));
        CloudStandIn.route(http, "/tvservice/gethotsearchmedias", wrap(VideoInfoApi::hot));
    }

    private static JSONObject data() throws IOException, JSONException {
        return new JSONObject(CloudStandIn.data("video.json"));
    }

    private static String random(int length) {
        return UUID.randomUUID().toString().replace("-", "").substring(0, length);
    }

    private static void bind(HttpExchange ex, boolean viaAccount) throws IOException, JSONException {
        Map<String, String> q = CloudStandIn.query(ex);
        String device = q.get("deviceid");
        if (viaAccount) {
            JSONObject account = null;
            JSONArray accounts = data().getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                if (accounts.getJSONObject(i).getString("userId").equals(q.get("userid"))) account = accounts.getJSONObject(i);
            }
            if (account == null || !account.getString("serviceToken").equals(q.get("token"))
                    || !CloudSigning.valid(ex, account.getString("serviceToken"), account.getString("securityKey"))) {
                answer(ex, new JSONObject().put("status", 106).put("msg", "not signed in"));
                return;
            }
        } else if (!CloudSigning.valid(ex, "", "")) {
            answer(ex, new JSONObject().put("status", 106));
            return;
        }
        if (device == null) {
            answer(ex, new JSONObject().put("status", 400).put("msg", "no device id"));
            return;
        }
        String[] issued = {random(32), random(16)};
        DEVICES.put(device, issued);
        answer(ex, new JSONObject().put("status", 0).put("token", issued[0]).put("key", issued[1]));
    }

    private static void login(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> q = CloudStandIn.query(ex);
        String[] device = DEVICES.get(String.valueOf(q.get("deviceid")));
        if (device == null || !CloudSigning.valid(ex, device[0], device[1])) {
            answer(ex, new JSONObject().put("status", 106).put("msg", "device not bound"));
            return;
        }
        String[] user = {random(32), random(16), q.get("userid")};
        USERS.put(q.get("deviceid"), user);
        answer(ex, new JSONObject().put("status", 0)
                .put("stoken", CloudSigning.encrypt(user[0], device[1]))
                .put("skey", CloudSigning.encrypt(user[1], device[1])));
    }

    private static JSONObject media(JSONObject data, long id) throws JSONException {
        JSONArray media = data.getJSONArray("media");
        for (int i = 0; i < media.length(); i++) {
            if (media.getJSONObject(i).getLong("mediaid") == id) return media.getJSONObject(i);
        }
        return null;
    }

    /** Play history or bookmarks of the signed-in user, one page (pageno from 1, pagesize). */
    private static void userList(HttpExchange ex, String which) throws IOException, JSONException {
        Map<String, String> q = CloudStandIn.query(ex);
        String[] user = USERS.get(String.valueOf(q.get("deviceid")));
        if (user == null || !CloudSigning.valid(ex, user[0], user[1])) {
            answer(ex, new JSONObject().put("status", 106).put("msg", "not logged in"));
            return;
        }
        JSONObject data = data();
        JSONArray all = data.getJSONObject(which).optJSONArray(user[2]);
        JSONArray items = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            if (which.equals("history")) {
                JSONObject entry = all.getJSONObject(i);
                JSONObject item = new JSONObject(media(data, entry.getLong("mediaid")).toString());
                for (String key : entry.keySet()) item.put(key, entry.get(key));
                items.put(item);
            } else {
                items.put(media(data, all.getLong(i)));
            }
        }
        answer(ex, new JSONObject().put("status", 0).put("data", page(items, q)).put("total", items.length()));
    }

    private static JSONArray page(JSONArray all, Map<String, String> q) throws JSONException {
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("pageno", "1")));
        int size = Math.max(1, Integer.parseInt(q.getOrDefault("pagesize", "10")));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.length(), page * size); i++) out.put(all.get(i));
        return out;
    }

    private static void detail(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> q = CloudStandIn.query(ex);
        if (!CloudSigning.valid(ex, "", "")) {
            answer(ex, new JSONObject().put("status", 106));
            return;
        }
        JSONObject data = data();
        JSONObject media = null;
        try {
            media = media(data, Long.parseLong(q.getOrDefault("mediaid", "")));
        } catch (NumberFormatException e) {
            // not an id
        }
        if (media == null) {
            answer(ex, new JSONObject().put("status", 404).put("msg", "no media " + q.get("mediaid")));
            return;
        }
        JSONArray actors = new JSONArray();
        for (String name : media.getString("actors").split(",")) actors.put(new JSONObject().put("name", name));
        JSONArray videos = new JSONArray();
        for (int ci = 1; ci <= media.getInt("setnow"); ci++) {
            videos.put(new JSONObject().put("ci", ci).put("videoname", media.getString("medianame") + " " + ci)
                    .put("date", media.getString("lastissuedate")).put("ciidx", ci));
        }
        JSONObject info = new JSONObject(media.toString())
                .put("actorlist", actors)
                .put("directorlist", new JSONArray().put(new JSONObject().put("name", media.getString("director"))))
                .put("smallposterurl", media.getString("posterurl")).put("smallpostermd5", media.getString("md5"));
        answer(ex, new JSONObject().put("status", 0).put("data", new JSONObject()
                .put("mediainfo", info).put("mediaciinfo", new JSONObject().put("videos", page(videos, q)))));
    }

    private static void hot(HttpExchange ex) throws IOException, JSONException {
        if (!CloudSigning.valid(ex, "", "")) {
            answer(ex, new JSONObject().put("status", 106));
            return;
        }
        JSONObject data = data();
        JSONArray groups = new JSONArray();
        JSONArray hot = data.getJSONArray("hot");
        for (int i = 0; i < hot.length(); i++) {
            JSONArray medias = new JSONArray();
            JSONArray ids = hot.getJSONObject(i).getJSONArray("medias");
            for (int k = 0; k < ids.length(); k++) medias.put(media(data, ids.getLong(k)));
            groups.put(new JSONObject().put("name", hot.getJSONObject(i).getString("name")).put("medias", medias));
        }
        answer(ex, new JSONObject().put("status", 0).put("data", groups));
    }

    private static void answer(HttpExchange ex, JSONObject body) throws IOException, JSONException {
        CloudStandIn.json(ex, body.toString());
    }
}
