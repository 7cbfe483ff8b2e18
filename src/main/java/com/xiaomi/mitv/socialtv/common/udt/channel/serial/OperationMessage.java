/*
 * Serialises an operation message with type code 3: a topic, a control-command flag and a byte
 * payload, with the bytes carried as a Base64 string under operation.rawData. fromJSONObject reads
 * each field only if it is present.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel.serial;

import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class OperationMessage extends UdtMessage {
    private String topic;
    private byte[] rawData;
    private boolean isControlCmd;
    public OperationMessage(String topic, boolean isControlCmd, byte[] data) {
        super(3);
        this.topic = topic;
        this.isControlCmd = isControlCmd;
        this.rawData = data;
    }
    public byte[] getRawData() {
        return rawData;
    }
    public String getTopic() {
        return topic;
    }
    public boolean isControlCmd() {
        return isControlCmd;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject obj = super.toJSONObject();
        JSONObject operationObj = new JSONObject();
        try {
            operationObj.put("topic", topic);
            operationObj.put("isControlCmd", isControlCmd);
            // Both directions use Base64.DEFAULT, so the line breaks that flag adds on encode are
            // accepted on decode.
            String raw = Base64.encodeToString(rawData, Base64.DEFAULT);
            if (raw != null)
                operationObj.put("rawData", raw);
            obj.put("operation", operationObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public static OperationMessage fromJSONObject(JSONObject object) {
        Log.i("UDTOperationController", "fromJSONObject");
        String topic = null;
        byte[] rawData = null;
        // An absent isControlCmd is read as true, while an absent topic or rawData stays null.
        boolean isCtrlCommand = true;
        try {
            JSONObject obj = object.getJSONObject("operation");
            if (obj.has("topic")) {
                topic = obj.getString("topic");
                Log.i("UDTOperationController", "topic is : " + topic);
            }
            if (obj.has("isControlCmd")) {
                isCtrlCommand = obj.getBoolean("isControlCmd");
                Log.i("UDTOperationController", "isCtrlCommand is : " + isCtrlCommand);
            }
            if (obj.has("rawData")) {
                // A string that is not valid Base64 makes decode throw IllegalArgumentException,
                // which the JSONException catch below does not handle.
                rawData = Base64.decode(obj.getString("rawData"), Base64.DEFAULT);
                Log.i("UDTOperationController", "rawData length is : " + rawData.length);
            }


        } catch (JSONException e) {
            // A missing operation object lands here and still yields a message, with null topic
            // and data and the flag true.
            e.printStackTrace();
        }
        return new OperationMessage(topic, isCtrlCommand, rawData);
    }

}
