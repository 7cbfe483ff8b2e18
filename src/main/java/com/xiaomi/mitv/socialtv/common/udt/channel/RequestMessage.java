/*
 * Wraps a control message together with an action code, a request flag and a request id, and
 * converts the whole to and from JSON. fromJson picks the control class from the integer type
 * field inside the nested control object, so the type each control class writes must match the
 * switch. newRequestId makes a random id for callers to set through setRequestId.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel;

import com.xiaomi.mitv.socialtv.common.udt.channel.serial.ControlMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.serial.FileTransferMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.serial.JsonConverter;
import com.xiaomi.mitv.socialtv.common.udt.channel.serial.MethodMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.serial.OperationMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.serial.ProgressMessage;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestMessage implements JsonConverter {
    private int action = 0;
    private boolean request;
    private ControlMessage control;
    /**
     * Not set by the constructor, so it stays null until setRequestId is called; fromJson fills it
     * from the JSON.
     */
    private String requestId;

    public RequestMessage(int action, boolean request, ControlMessage control) {
        this.action = action;
        this.request = request;
        this.control = control;
    }

    public boolean isRequest() {
        return request;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public JSONObject toJson() {
        // Errors are printed and the partly built object is returned. control must be non-null
        // here, because toJSONObject is called on it directly.
        JSONObject ret = new JSONObject();
        try {
            ret.put("action", action);
            ret.put("request", request);
            ret.put("requestId", requestId);
            ret.put("control", control.toJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public JSONObject toJSONObject() {
        return toJson();
    }

    public static RequestMessage fromJson(JSONObject json) {
        RequestMessage request = null;
        // action, request, requestId and control are each required. A missing one throws a
        // JSONException, which is printed, and null is returned.
        try {
            int action = json.getInt("action");
            boolean req = json.getBoolean("request");
            String requestId = json.getString("requestId");
            JSONObject contolJson = json.getJSONObject("control");
            int type = contolJson.getInt("type");
            ControlMessage control = null;
            // Type codes: 0 method, 1 file transfer, 2 progress, 3 operation. Any other value
            // leaves control null, but the message is still built.
            switch (type) {
                case 0:
                    control = MethodMessage.fromJSONObject(contolJson);
                    break;
                case 1:
                    control = FileTransferMessage.fromJSONObject(contolJson);
                    break;
                case 2:
                    control = ProgressMessage.fromJSONObject(contolJson);
                    break;
                case 3:
                    control = OperationMessage.fromJSONObject(contolJson);
                    break;
            }
            request = new RequestMessage(action, req, control);
            request.setRequestId(requestId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    public ControlMessage getControl() {
        return control;
    }

    /**
     * A random UUID in its standard 36-character text form.
     */
    public static String newRequestId() {
        return UUID.randomUUID().toString();
    }
}
