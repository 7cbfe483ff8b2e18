package com.xiaomi.mitv.transport.common.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a JSON object by chained puts; a null value leaves its key out.
 */
public class IntentBuilder {

    private final JSONObject json;

    public IntentBuilder() {
        this(new JSONObject());
    }

    public IntentBuilder(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public IntentBuilder(String text) {
        this(parse(text));
    }

    private static JSONObject parse(String text) {
        try {
            return text != null ? new JSONObject(text) : null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public IntentBuilder put(String key, Object value) {
        if (value instanceof JsonSerializable) {
            value = ((JsonSerializable) value).toJson();
        } else if (value instanceof IntentBuilder) {
            value = ((IntentBuilder) value).build();
        }
        if (value != null) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    public IntentBuilder putExtra(String key, Object value) {
        return put(key, value);
    }

    public JSONObject build() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
