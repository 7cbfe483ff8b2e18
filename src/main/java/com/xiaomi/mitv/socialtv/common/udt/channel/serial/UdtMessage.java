/*
 * Base of the channel messages: it stores the type code each subclass passes in and writes it as
 * type, in the object that subclasses then extend.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel.serial;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UdtMessage implements ControlMessage {
    private int type;

    public UdtMessage(int type) {
        this.type = type;
    }
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
