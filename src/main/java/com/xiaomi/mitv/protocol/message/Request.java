/*
 * Holds a packet's control region, meaning whether it is a call or a reply, its request id and its
 * control, and converts these to and from JSON.
 */
package com.xiaomi.mitv.protocol.message;

import com.xiaomi.mitv.transport.common.json.IntentBuilder;
import com.xiaomi.mitv.transport.common.json.JsonSerializable;

import org.json.JSONObject;

final class Request implements JsonSerializable {
    private boolean request;
    private String requestId;
    private Control control;

    final static JsonParser<Request> PARSER = new JsonParser<Request>() {
        @Override
        public Request parse(JSONObject json) {
            if (json == null) {
                return null;
            }
            // A missing flag reads as false, so the packet is handled as a response.
            boolean request = json.optBoolean("request", false);
            String requestId = json.optString("requestId");

            // A missing or non-object control gives a null control, which MessageParser rejects as
            // unsupported.
            Control control = Control.PARSER.parse(json.optJSONObject("control"));
            return new Request(request, requestId, control);
        }
    };

    boolean isRequest() {
        return request;
    }

    String getRequestId() {
        return requestId;
    }

    Control getControl() {
        return control;
    }

    Request(boolean request, String requestId, Control control) {
        this.request = request;
        this.control = control;
        this.requestId = requestId;
    }

    @Override
    public JSONObject toJson() {
        // The action key is always written as 0 and is never read back by the parser.
        return new IntentBuilder()
                .put("request", request)
                .put("requestId", requestId)
                .put("action", 0)
                .put("control", control)
                .build();
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
