/*
 * Stand-in for the cloud remote relay (https://ws.mqtt.tvremote.example): GET /remote/querydevice
 * lists the account's TVs; POST /remote/cmd pushes a base64 UDT message to a TV and answers with
 * the TV's reply ("querystatus": the TV's status; a key, a play or a rename: a message). Requests
 * carry user, token and opaque = HMAC-SHA1(path + "token=" + token, security) in hex; a bad
 * opaque answers status 23 (invalid token). TVs come from data/remote.json (a TV's deviceId is the
 * md5 of its MAC); each command is logged and kept in COMMANDS.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RemoteRelayApi {
    /** The security half of the sign-in stand-in's service token ("token,security"). */
    static final String SECURITY = "standin-security";
    /** "deviceId method args" of each command that reached a TV. */
    public static final List<String> COMMANDS = new CopyOnWriteArrayList<>();

    public static void register() throws IOException {
        CloudTls.route("/remote/", RemoteRelayApi::handle);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String raw = ex.getRequestURI().getRawPath() + "?" + ex.getRequestURI().getRawQuery();
            if (!signed(raw)) {
                CloudStandIn.json(ex, "{\"status\":23,\"msg\":\"invalid token\"}");
                return;
            }
            JSONArray devices = new JSONObject(CloudStandIn.data("remote.json")).getJSONArray("devices");
            if (ex.getRequestURI().getPath().equals("/remote/querydevice")) {
                JSONArray list = new JSONArray();
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject d = devices.getJSONObject(i);
                    list.put(new JSONObject().put("deviceId", md5(d.getString("mac"))).put("name", d.getString("name"))
                            .put("online", d.getBoolean("online")));
                }
                CloudStandIn.json(ex, new JSONObject().put("status", 0).put("data", list).toString());
                return;
            }
            JSONObject body = new JSONObject(CloudStandIn.body(ex));
            String target = body.getJSONArray("meta").getJSONObject(0).getString("id");
            JSONObject data = body.getJSONObject("data");
            JSONObject tv = null;
            for (int i = 0; i < devices.length(); i++) {
                if (md5(devices.getJSONObject(i).getString("mac")).equalsIgnoreCase(target)) tv = devices.getJSONObject(i);
            }
            if (tv == null || !tv.getBoolean("online")) {
                CloudStandIn.json(ex, "{\"status\":2,\"msg\":\"device offline\"}");
                return;
            }
            JSONObject method = call(Base64.getMimeDecoder().decode(data.getJSONObject("params").getString("content")));
            String name = method.getString("methodName");
            JSONArray args = method.getJSONObject("methodCall").getJSONArray("args");
            COMMANDS.add(target + " " + name + " " + args);
            CloudStandIn.log("relay: " + data.getString("action") + " " + name + " " + args + " -> " + tv.getString("name"));
            String msg;
            if (data.getString("action").equals("querystatus")) {
                msg = tv.getJSONObject("status").toString();
            } else if (name.equals("modifyDeviceName")) {
                msg = "modify name success";
            } else {
                msg = name + " ok";
            }
            CloudStandIn.json(ex, new JSONObject().put("status", 0)
                    .put("data", new JSONObject().put("msg", msg).toString()).toString());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The method of a UDT message: [BE32 request length][BE32 payload][BE32 id] request JSON... */
    static JSONObject call(byte[] message) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(message);
        int requestLength = b.getInt();
        JSONObject request = new JSONObject(new String(message, 12, requestLength, StandardCharsets.UTF_8));
        return request.getJSONObject("control").getJSONObject("method");
    }

    static boolean signed(String pathAndQuery) throws Exception {
        int at = pathAndQuery.indexOf("&opaque=");
        if (at < 0) return false;
        byte[] mac = hmac(pathAndQuery.substring(0, at));
        StringBuilder hex = new StringBuilder();
        for (byte x : mac) hex.append(String.format("%02x", x));
        return hex.toString().equals(pathAndQuery.substring(at + 8));
    }

    static byte[] hmac(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(SECURITY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", x));
        }
        return hex.toString();
    }
}
