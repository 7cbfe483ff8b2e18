/*
 * Turns a JSON string into an instance of the requested class, choosing the path by the innermost
 * component type of that class. Types that implement StringCreator, and simple types, go straight
 * to ObjectConverter. Types annotated with @JsonType go to the shared JsonParser. Anything else is
 * rejected with a CodedException.
 */
package com.xiaomi.mitv.json;

import com.xiaomi.mitv.common.annotation.JsonType;
import com.xiaomi.mitv.common.annotation.StringCreator;
import com.xiaomi.mitv.convert.ObjectConverter;
import com.xiaomi.mitv.error.CodedException;
import com.xiaomi.mitv.error.SilentException;
import com.xiaomi.mitv.reflect.ClassUtils;

public final class JsonDecoder {

    public static <T> T parseJson(Class<T> clazz, String json) throws CodedException {
        if (json == null)
            return null;
        Class<StringCreator> type = StringCreator.class;
        Class<?> componentType = ClassUtils.innermostComponentType(clazz);
        if (type.isAssignableFrom(componentType) || ClassUtils.isSimpleType(componentType)) {
            try {
                return ObjectConverter.convert(clazz, json);
            } catch (SilentException e) {
                // Wraps the converter's SilentException so callers get a CodedException carrying
                // the same message and cause.
                throw new CodedException(e.getMessage(), e.getCause());
            }
        } else if (componentType.isAnnotationPresent(JsonType.class))
            return parseAnnotated(clazz, json);
        else {
            throw new CodedException(String.format(
                    "Class %s should be one of the two : implements %s ," +
                            "or annotated with @%s",
                    clazz.getSimpleName(), StringCreator.class.getSimpleName(), JsonType.class
                            .getSimpleName()));
        }
    }

    public static <T> T parseAnnotated(Class<T> clazz, String json) throws CodedException {
        // Null json gives null; otherwise the singleton parser does the status check, the data-key
        // narrowing and the conversion.
        return json == null ? null : JsonParser.InstanceHolder.INSTANCE.parse(clazz, json);
    }

}
