/*
 * Stand-in for the TV: the Milink operation topics (publish/subscribe over the UDT control link,
 * UDTOperationClientManager on the phone). A request published to a topic is acknowledged on
 * "Operation/ACK" with "OK"; one published to "Native/Operation/REQ" (the soft-AP credentials) is
 * kept in TvState.softAp and answered by a publish to "Native/Operation/RESP". TvMilinkUdt calls
 * answer() for each control message.
 */
package standin.tv;

import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public class TvTopics {

    /** The messages to send back for a control message, or null when it is not an operation. */
    static List<byte[]> answer(TvState state, byte[] message) {
        try {
            ByteBuffer b = ByteBuffer.wrap(message);
            int requestLength = b.getInt();
            JSONObject request = new JSONObject(new String(message, 12, requestLength, StandardCharsets.UTF_8));
            JSONObject control = request.getJSONObject("control");
            JSONObject operation = control.optJSONObject("operation");
            if (operation == null) return null;
            List<byte[]> out = new ArrayList<>();
            String topic = operation.getString("topic");
            if (!request.optBoolean("request")) {
                TvStandIn.log("udt: topic " + topic + " answer taken");
                return out;
            }
            byte[] raw = Base64.getMimeDecoder().decode(operation.optString("rawData", ""));
            TvStandIn.log("udt: topic " + topic + " published: " + new String(raw, StandardCharsets.UTF_8));
            String id = request.optString("requestId");
            out.add(publish(control.optInt("type"), "Operation/ACK", "OK".getBytes(StandardCharsets.UTF_8), id, false));
            if (topic.equals("Native/Operation/REQ")) {
                state.softAp = new String(raw, StandardCharsets.UTF_8);
                byte[] reply = new JSONObject().put("result", 0).put("request", state.softAp).toString()
                        .getBytes(StandardCharsets.UTF_8);
                out.add(publish(control.optInt("type"), "Native/Operation/RESP", reply, UUID.randomUUID().toString(), true));
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] publish(int type, String topic, byte[] raw, String requestId, boolean isRequest) throws Exception {
        JSONObject request = new JSONObject().put("action", 0).put("request", isRequest).put("requestId", requestId)
                .put("control", new JSONObject().put("type", type).put("operation", new JSONObject()
                        .put("topic", topic).put("isControlCmd", true)
                        .put("rawData", Base64.getEncoder().encodeToString(raw))));
        return TvMilinkUdt.udtMessage(request, new byte[0], new JSONObject().put("requestId", requestId));
    }
}
