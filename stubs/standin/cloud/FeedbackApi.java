/*
 * Stand-in for the feedback service (https://feedback.assistant.example) and the log server
 * (http://log.tvservice.example). POST /post_message?client&did&sign&v&ts stores the posted
 * {"msg","user"} (sign = md5(v + client + body + last 5 digits of ts), else code 401; an empty
 * msg answers code 100) and answers {"code":0,"msg_id"}; the support side then answers a device's
 * n-th message with the n-th reply of data/feedback.json (in turn). GET /get_message_list?did&max_id&start&page_size lists a
 * device's messages with _id above max_id ({"total","data":[{"_id","data":"{msg,user}"}]}).
 * POST /tvservice/phone/uploadlog (multipart) and /uploadcrash keep what came in UPLOADS.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeedbackApi {
    /** did -> its messages, oldest first */
    static final Map<String, List<JSONObject>> MESSAGES = new ConcurrentHashMap<>();
    /** "path deviceid bytes" of each log or crash upload */
    public static final List<String> UPLOADS = new CopyOnWriteArrayList<>();
    private static int nextId = 1;

    static void register(HttpServer http) throws IOException {
        CloudTls.route("/post_message", ex -> handle(ex, true));
        CloudTls.route("/get_message_list", ex -> handle(ex, false));
        CloudStandIn.route(http, "/tvservice/phone/uploadlog", FeedbackApi::upload);
        CloudStandIn.route(http, "/tvservice/phone/uploadcrash", FeedbackApi::upload);
    }

    private static void handle(HttpExchange ex, boolean post) throws IOException {
        try {
            if (post) post(ex); else list(ex);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Adds a message of the support side to a device's list (as a reply found by the next poll). */
    public static synchronized int reply(String did, String text) throws JSONException {
        JSONObject data = new JSONObject().put("msg", text).put("user", "service");
        return add(did, data);
    }

    /** How many messages a device's list holds. */
    public static int count(String did) {
        return MESSAGES.getOrDefault(did, new ArrayList<>()).size();
    }

    private static synchronized int add(String did, JSONObject data) throws JSONException {
        int id = nextId++;
        MESSAGES.computeIfAbsent(did, k -> new CopyOnWriteArrayList<>())
                .add(new JSONObject().put("_id", id).put("data", data.toString()));
        return id;
    }

    static void post(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> q = CloudStandIn.query(ex);
        String body = CloudStandIn.body(ex);
        String ts = q.getOrDefault("ts", "");
        String expected = md5(q.getOrDefault("v", "") + q.getOrDefault("client", "") + body
                + (ts.length() >= 5 ? ts.substring(ts.length() - 5) : ts));
        if (!expected.equalsIgnoreCase(q.getOrDefault("sign", ""))) {
            CloudStandIn.json(ex, new JSONObject().put("code", 401).toString());
            return;
        }
        JSONObject msg = new JSONObject(body);
        if (msg.optString("msg").isEmpty()) {
            CloudStandIn.json(ex, new JSONObject().put("code", 100).toString());
            return;
        }
        String did = q.getOrDefault("did", "");
        int posted = count(did) / 2;
        int id = add(did, new JSONObject().put("msg", msg.optString("msg")).put("user", msg.optString("user")));
        JSONArray replies = new JSONObject(CloudStandIn.data("feedback.json")).getJSONArray("replies");
        reply(did, replies.getString(posted % replies.length()));
        CloudStandIn.json(ex, new JSONObject().put("code", 0).put("msg_id", id).toString());
    }

    static void list(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> q = CloudStandIn.query(ex);
        int maxId = Integer.parseInt(q.getOrDefault("max_id", "0"));
        int start = Math.max(1, Integer.parseInt(q.getOrDefault("start", "1")));
        int size = Integer.parseInt(q.getOrDefault("page_size", "10"));
        List<JSONObject> newer = new ArrayList<>();
        for (JSONObject m : MESSAGES.getOrDefault(q.getOrDefault("did", ""), new ArrayList<>())) {
            if (m.getInt("_id") > maxId) newer.add(m);
        }
        JSONArray page = new JSONArray();
        for (int i = start - 1; i < newer.size() && page.length() < size; i++) page.put(newer.get(i));
        CloudStandIn.json(ex, new JSONObject().put("total", newer.size()).put("data", page).toString());
    }

    static void upload(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        UPLOADS.add(ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("deviceid") + " " + body.length);
        CloudStandIn.json(ex, "{\"result\":\"ok\"}");
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
