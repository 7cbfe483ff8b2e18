package com.xiaomi.mitv.socialtv.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUtils {

    /**
     * Returns the value as a JSONObject or JSONArray (parsing it when it is text), or null when
     * it is neither.
     */
    public static Object parseToJson(Object value) {
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof String) {
            try {
                Object json = new JSONTokener((String) value).nextValue();
                if (json instanceof JSONObject || json instanceof JSONArray) {
                    return json;
                }
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /** Turns a JSON object into a map, its nested objects into maps and its arrays into lists. */
    public static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (json == null) {
            return map;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJava(json.opt(key)));
        }
        return map;
    }

    private static Object toJava(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
