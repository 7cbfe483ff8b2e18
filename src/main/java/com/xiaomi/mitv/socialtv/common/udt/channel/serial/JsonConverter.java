/*
 * Contracts for turning an object into JSON and for reading a typed value back from a JSONObject
 * or a JSON string.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel.serial;

import org.json.JSONObject;

public interface JsonConverter {
    JSONObject toJSONObject();

    static public interface JsonStringReader<T> extends JsonObjectReader<T> {
        public T fromJSONString(String str);

    }

    interface JsonObjectReader<T> {
        T fromJSONObject(JSONObject jsonObject);
    }

}
