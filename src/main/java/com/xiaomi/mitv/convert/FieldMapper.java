/*
 * Gives every caller one shared AnnotatedFieldCache, created on first use, so that field maps are
 * built once per class and then reused.
 */
package com.xiaomi.mitv.convert;

import java.lang.reflect.Field;
import java.util.Map;

public final class FieldMapper {
    public static Map<String[], Field> getFieldMap(Class<?> clazz) {
        return FieldMapperHolder.instance.getFieldMap(clazz);
    }

    static final class FieldMapperHolder {
        static final AnnotatedFieldCache instance = new AnnotatedFieldCache();
    }
}
