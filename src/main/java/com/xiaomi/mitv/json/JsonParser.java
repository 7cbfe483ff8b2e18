/*
 * Parses JSON text for classes whose innermost component type carries @JsonType, using one
 * JsonParser held by InstanceHolder and created when that holder class is first loaded. parse
 * first turns the input into a JSON value with JsonUtils. If the annotation names a status key, it
 * compares that field with the expected status value and, on a mismatch, throws a CodedException
 * with the status and an optional message. If the annotation names a data key, it narrows to that
 * field. ObjectConverter then builds the result.
 */
package com.xiaomi.mitv.json;

import android.text.TextUtils;

import com.xiaomi.mitv.common.annotation.JsonType;
import com.xiaomi.mitv.convert.ObjectConverter;
import com.xiaomi.mitv.error.CodedException;
import com.xiaomi.mitv.error.SilentException;
import com.xiaomi.mitv.reflect.ClassUtils;
import com.xiaomi.mitv.socialtv.common.util.JsonUtils;
import com.xiaomi.mitv.log.SocialLogger;

import org.json.JSONObject;

final class JsonParser {

    public static class InstanceHolder {
        public static final JsonParser INSTANCE = new JsonParser();
    }

    public <T> T parse(Class<T> clazz, Object data) throws CodedException {
        if (clazz == null)
            throw new CodedException("class should not be null ");
        if (data == null) {
            SocialLogger.debug("value is null");
            return null;
        }

        Class<?> componentType = ClassUtils.innermostComponentType(clazz);
        JsonType jsonType = componentType.getAnnotation(JsonType.class);
        if (jsonType == null)
            throw new CodedException(String.format(
                    "class %s not annotated with %s ", clazz.getSimpleName(),
                    JsonType.class.getSimpleName()));

        Object jsonObj = JsonUtils.parseToJson(data);
        if (jsonObj == null)
            throw new CodedException(String.format(
                    "It's not a json string for value : %s ", data));

        String key = jsonType.statusKey();
        if (!TextUtils.isEmpty(key)) {
            if (jsonObj instanceof JSONObject) {
                // optInt yields 0 when the key is missing or not numeric, so a missing status
                // passes only when statusValue is 0.
                int status = ((JSONObject) jsonObj).optInt(key);
                if (status != jsonType.statusValue()) {
                    key = jsonType.messageKey();
                    // The message is read only when a message key is configured; otherwise the
                    // exception is thrown with a null message.
                    String msg = TextUtils.isEmpty(key) ? null : ((JSONObject) jsonObj)
                            .optString(key);
                    throw new CodedException(status, msg);
                }
            } else {
                // A status check needs an object, so when a status key is configured, any parsed
                // value that is not a JSONObject, such as an array, is rejected.
                throw new CodedException(String.format(
                        "The %s annotated with class %s has status value, "
                                + "data value ( %s ) should can be loaded by JSONObject.",
                        JsonType.class.getSimpleName(), clazz.getSimpleName(), data));
            }
        }
        key = jsonType.dataKey();
        if (!TextUtils.isEmpty(key)) {
            if (jsonObj instanceof JSONObject) {
                // opt returns null for a missing key, and that null is handed on to the converter.
                jsonObj = ((JSONObject) jsonObj).opt(key);
            } else {
                throw new CodedException(String.format(
                        "The %s annotated with class %s has data value, "
                                + "data value ( %s ) should can be loaded by JSONObject.",
                        JsonType.class.getSimpleName(), clazz.getSimpleName(), data));
            }
        }
        try {
            return ObjectConverter.convert(clazz, jsonObj, true);
        } catch (SilentException e) {
            // Converter failures are rewrapped so parse only declares CodedException.
            throw new CodedException(e.getMessage(), e.getCause());
        }
    }
}
