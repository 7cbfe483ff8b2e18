package com.xiaomi.mitv.transport.common.json;

import org.json.JSONObject;

/**
 * An object that writes itself as a JSON object; its parser is a {@link JsonParser}.
 */
public interface JsonSerializable {

    JSONObject toJson();

    interface JsonParser<T> {
        T parse(JSONObject json);
    }
}
