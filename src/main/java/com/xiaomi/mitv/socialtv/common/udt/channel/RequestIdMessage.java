/*
 * Carries one request id and converts it to and from a JSON object whose single key is requestId.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel;

import com.xiaomi.mitv.socialtv.common.udt.channel.serial.JsonConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestIdMessage implements JsonConverter {
    private String requestId;

    public RequestIdMessage(String requestId) {
        this.requestId = requestId;
    }

    public RequestIdMessage() {
    }

    /**
     * A JSONException is printed and swallowed, so a JSON object is always returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("requestId", requestId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns the same JSON as toJson.
     */
    public JSONObject toJSONObject() {
        return toJson();
    }

    /**
     * Returns null when the requestId key is missing, printing the error instead of throwing it.
     */
    public static RequestIdMessage fromJson(JSONObject json) {
        RequestIdMessage message = null;
        try {
            String id = json.getString("requestId");
            message = new RequestIdMessage(id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }
}
