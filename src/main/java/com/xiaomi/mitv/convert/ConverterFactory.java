/*
 * Finds or creates the converter that turns a JSON value, string, collection or array into a
 * requested Java type, and caches each converter in a static map. String and the scalar types have
 * shared converters registered up front; arrays, @JsonType beans and StringCreator types get one
 * built on first request. Every converter first tries a plain cast and only then parses. Bean and
 * array converters call back into getConverter for each field or element type, so nested beans and
 * arrays are converted recursively. Failures surface as SilentException.
 */
package com.xiaomi.mitv.convert;

import android.text.TextUtils;

import com.xiaomi.mitv.common.annotation.JsonType;
import com.xiaomi.mitv.common.annotation.StringCreator;
import com.xiaomi.mitv.error.SilentException;
import com.xiaomi.mitv.log.SocialLogger;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConverterFactory {
    private static enum ConverterType {
        STRING_CREATOR, JSON_TYPE
    }

    /**
     * Keyed by class name for scalars and arrays, and by converter kind plus "@" plus class name
     * for beans and string creators.
     */
    private static final Map<String, Converter> converters = new HashMap<String, Converter>();
    static {
        converters.put(String.class.getName(), StringHolder.instance);
        // A primitive and its boxed type share one instance whose target is the boxed class, so a
        // primitive field receives a boxed value that Field.set unboxes.
        converters.put(long.class.getName(), LongHolder.instance);
        converters.put(Long.class.getName(), LongHolder.instance);
        converters.put(Integer.class.getName(), IntegerHolder.instance);
        converters.put(int.class.getName(), IntegerHolder.instance);
        converters.put(Float.class.getName(), FloatHolder.instance);
        converters.put(float.class.getName(), FloatHolder.instance);
        converters.put(Double.class.getName(), DoubleHolder.instance);
        converters.put(double.class.getName(), DoubleHolder.instance);
        converters.put(Boolean.class.getName(), BooleanHolder.instance);
        converters.put(boolean.class.getName(), BooleanHolder.instance);
    }

    /**
     * Same as passing false, so a type that is both a bean and a string creator is built through
     * fromString.
     */
    public static <T> Converter<T> getConverter(Class<T> type) throws SilentException {
        return getConverter(type, false);
    }

    public static <T> Converter<T> getConverter(Class<T> type, boolean isJsonType)
            throws SilentException {

        // Bean and creator converters are stored under prefixed keys, so for them this plain
        // lookup misses and the prefixed lookup below is used.
        Converter<T> converter = converters.get(type.getName());
        if (converter == null) {
            // Array types are checked first and cached under their own class name, e.g.
            // "[Ljava.lang.String;".
            if (type.isArray()) {
                converter = new ArrayConverter<T>(type);
                converters.put(type.getName(), converter);
                SocialLogger.debug(" create convert %s for class %s ", converter.getClass()
                        .getSimpleName(), type.getName());
            } else {
                // support json & string creator
                final boolean isCreator = StringCreator.class.isAssignableFrom(type);
                final boolean isJsonType2 = type.isAnnotationPresent(JsonType.class);
                if (isJsonType2 || isCreator) {
                    ConverterType convertType = null;
                    // Example: a @JsonType class that also implements StringCreator gets a
                    // BeanConverter when isJsonType is true and a StringCreatorConverter
                    // otherwise.
                    if (isJsonType2 && isCreator) {
                        convertType = isJsonType ? ConverterType.JSON_TYPE
                                : ConverterType.STRING_CREATOR;
                    } else if (isJsonType2) {
                        convertType = ConverterType.JSON_TYPE;
                    } else {
                        convertType = ConverterType.STRING_CREATOR;
                    }
                    final String key = convertType.name() + "@" + type.getName();
                    converter = converters.get(key);
                    if (converter == null) {
                        switch (convertType) {
                            case STRING_CREATOR:
                                converter = new StringCreatorConverter<T>(type);
                                break;
                            case JSON_TYPE:
                                converter = new BeanConverter<T>(type);
                                break;
                        }
                        converters.put(key, converter);
                        SocialLogger.debug(" create convert %s for class %s ", converter
                                .getClass().getSimpleName(), type.getName());
                    }
                } else {
                    // Any other type, such as a List or an unannotated class, cannot be converted.
                    throw new SilentException(String.format("Can't create converter for  %s",
                            type.getName()));
                }
            }
        }
        return converter;
    }

    /**
     * True for null, blank text, or text equal to "null" ignoring case and surrounding spaces;
     * this also covers JSONObject.NULL, whose string form is "null".
     */
    private static final boolean isNullValue(Object value) {
        return value == null || value.toString().trim().isEmpty()
                || value.toString().trim().toLowerCase().equals("null");
    }

    /**
     * Requires an accessible no-argument constructor; any failure to instantiate is reported as
     * SilentException.
     */
    private static <T> T createInstance(Class<T> type) throws SilentException {
        T instance = null;
        try {
            instance = type.newInstance();
        } catch (Exception e) {
            throw new SilentException(String.format(
                    "Create empty constructor instance for %s failed ", type), e.getCause());
        }
        return instance;
    }

    private static class BeanConverter<T> extends AbstractConverter<T> {
        BeanConverter(Class<T> type) {
            super(type);
        }

        @Override
        protected T convertValue(Object value, Class<T> type) throws SilentException {
            // A JSONObject is used as is; any other value is parsed from its string form, and
            // null-like values give null.
            JSONObject jsonObject = null;
            if (value instanceof JSONObject) {
                jsonObject = (JSONObject) value;
            } else {
                if (isNullValue(value)) {
                    SocialLogger.debug(" set %s with null ", type);
                    return null;
                } else {
                    try {
                        jsonObject = new JSONObject(value.toString());
                    } catch (JSONException e) {
                        throw new SilentException(String.format(
                                "convert value for bean %s failed  with a non-json object value : %s",
                                type.getSimpleName(), value));
                    }
                }
            }

            T result = null;
            // An empty object, e.g. {}, yields null rather than an instance with default fields.
            if (jsonObject.length() <= 0) {
                result = null;
            } else {
                final Map<String[], Field> fieldMap = FieldMapper.getFieldMap(type);
                // A class with no annotated fields also yields null, and no instance is created.
                if (fieldMap == null || fieldMap.isEmpty()) {
                    SocialLogger.debug("%s has no declared field", type.getSimpleName());
                    result = null;
                } else {
                    // Fields whose key is absent keep whatever value the no-argument constructor
                    // left.
                    result = createInstance(type);
                    Object fileValue = null;
                    Field field = null;
                    for (Map.Entry<String[], Field> entry : fieldMap.entrySet()) {
                        final String[] keyPath = entry.getKey();
                        if (keyPath == null || keyPath.length <= 0) {
                            SocialLogger.debug(" null path and key value for field %s in class %s",
                                    entry.getValue().getName(), type.getSimpleName());
                            continue;
                        }
                        // The last element is the JSON key and the rest is the path of nested
                        // objects; e.g. {"data","info","id"} gives path {"data","info"} and key
                        // "id".
                        final String key = keyPath[keyPath.length - 1];
                        String[] realPath = new String[keyPath.length - 1];
                        if (realPath.length > 0) {
                            System.arraycopy(keyPath, 0, realPath, 0, realPath.length);
                        }
                        if (key == null) {
                            SocialLogger.debug(" null key value for field %s in class %s", entry
                                    .getValue().getName(), type.getSimpleName());
                            continue;
                        }
                        field = entry.getValue();
                        // A missing key or path gives null, which setField ignores.
                        fileValue = getValueAtPath(realPath, key, jsonObject);
                        setField(field, result, fileValue);
                    }
                }
            }
            return result;
        }

        // walks the nested objects named by the path, then reads the key;
        // an empty key yields the root object
        private static Object getValueAtPath(String[] realPath, String key, JSONObject jsonObject) {
            Object result = null;
            JSONObject valueObject = jsonObject;
            if (realPath != null && realPath.length > 0) {
                for (int i = 0; i < realPath.length; i++) {
                    // An empty segment, or a segment that is missing or is not a nested object,
                    // makes the whole lookup return null; e.g. path {"data"} against {"data":5}
                    // stops here.
                    if (!TextUtils.isEmpty(realPath[i]) && valueObject != null) {
                        valueObject = valueObject.optJSONObject(realPath[i]);
                        if (valueObject == null) {
                            SocialLogger.debug("no path value(%s,%s,%s)", i, realPath[i],
                                    valueObject);
                            return null;
                        }
                    } else {
                        SocialLogger.debug("no path value(%s,%s,%s)", i, realPath[i], valueObject);
                        return null;
                    }
                }
            }
            if (key != null) {
                if (key.isEmpty()) {
                    result = jsonObject;
                } else {
                    // valueObject is non-null here because the loop returns as soon as a segment
                    // fails; opt gives null for an absent key.
                    result = valueObject.opt(key);
                }
            }
            return result;
        }

        /**
         * Converts the raw JSON value to the field's declared type through the single-argument
         * getConverter, so nested beans and arrays recurse. A null raw or converted value leaves
         * the field untouched, which keeps primitive defaults.
         */
        private static void setField(Field field, Object instance, Object fileValue) throws SilentException {
            if (fileValue != null) {
                final Class<?> fieldType = field.getType();
                try {
                    Object value = getConverter(fieldType).convert(fileValue);
                    if (value != null) {
                        field.set(instance, value);
                    }
                } catch (SilentException e) {
                    // Converter errors pass through unchanged; reflection errors from Field.set,
                    // such as a type mismatch, are wrapped.
                    throw e;
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new SilentException(String.format(
                            "set %s for %s with value %s failed! ", field.getName(),
                            instance.getClass(), fileValue), e.getCause());
                }
            }
        }
    }

    /**
     * Builds a throwaway instance through the no-argument constructor and returns what its
     * fromString produces for the value's string form, not the instance itself.
     */
    private static class StringCreatorConverter<T> extends AbstractConverter<T> {
        StringCreatorConverter(Class<T> type) {
            super(type);
        }

        @Override
        T convertValue(Object origin, Class<T> type) throws SilentException {
            T instance = createInstance(type);
            try {
                return ((StringCreator<T>) instance).fromString(origin.toString());
            } catch (Exception e) {
                throw new SilentException(e.getMessage(), e.getCause());
            }
        }
    }

    /**
     * Each holder keeps one shared converter instance, created when the holder class is first
     * used, which the static block above triggers.
     */
    static final class StringHolder {
        static final StringConverter instance = new StringConverter();
    }

    static final class IntegerHolder {
        static final IntegerConverter instance = new IntegerConverter();
    }

    static final class DoubleHolder {
        static final DoubleConverter instance = new DoubleConverter();
    }

    static final class FloatHolder {
        static final FloatConverter instance = new FloatConverter();
    }

    static final class LongHolder {
        static final LongConverter instance = new LongConverter();
    }

    static final class BooleanHolder {
        static final BooleanConverter instance = new BooleanConverter();
    }

    /**
     * Converts to an array type by converting each element with the converter for the component
     * type, which may itself be an array or bean converter.
     */
    static class ArrayConverter<T> extends AbstractConverter<T> {
        ArrayConverter(Class<T> type) {
            super(type);
        }

        @Override
        protected T convertValue(Object value, Class<T> type) throws SilentException {
            return (T) convertArray(type.getComponentType(), value);
        }

        @SuppressWarnings("unchecked")
        private <E> Object convertArray(Class<E> componentType, Object object) throws SilentException {
            final List<E> list = new ArrayList<E>();
            Converter<E> converter = getConverter(componentType);
            // Java arrays are read element by element, primitive ones included, since Array.get
            // boxes their elements.
            if (object.getClass().isArray()) {
                final int length = Array.getLength(object);
                for (int i = 0; i < length; i++) {
                    Object value = converter.convert(Array.get(object, i));
                    if (value != null) {
                        list.add((E) value);
                    }
                }
            } else {
                JSONArray array = null;
                // Other sources are normalised to a JSONArray: a Collection is wrapped, a
                // null-like value becomes empty, and anything else must parse as JSON array text,
                // e.g. "[1,2,3]".
                if (object instanceof JSONArray) {
                    array = (JSONArray) object;
                } else if (object instanceof Collection) {
                    final Collection<?> collection = (Collection<?>) object;
                    array = new JSONArray(collection);
                } else {
                    try {
                        if (isNullValue(object)) {
                            array = new JSONArray();
                            SocialLogger.debug("empty array value for %s", componentType.getSimpleName());
                        } else {
                            array = new JSONArray(object.toString());
                        }
                    } catch (JSONException e) {
                        throw new SilentException(String.format(
                                "convert value for %s failed  with a non-array value : %s",
                                componentType.getSimpleName(), object), e.getCause());
                    }
                }

                for (int i = 0; i < array.length(); i++) {
                    Object value = converter.convert(array.opt(i));
                    // Elements that convert to null are dropped, so the result can be shorter than
                    // the source; e.g. an empty JSON object element for a bean component is
                    // skipped.
                    if (value != null) {
                        list.add((E) value);
                    }
                }
            }
            // Array.newInstance with a primitive component gives a primitive array, and Array.set
            // unwraps each boxed element into it.
            final Object result = Array.newInstance(componentType, list.size());
            for (int i = 0; i < list.size(); i++) {
                Array.set(result, i, (E) list.get(i));
            }
            return result;
        }
    }

    /**
     * Holds the target class and the shared convert logic that every converter here uses.
     */
    private abstract static class AbstractConverter<T> implements Converter<T> {
        private Class<T> type;

        @SuppressWarnings("unchecked")
        AbstractConverter(Class<T> type) {
            this.type = type;
        }

        /**
         * Used by the scalar converters, each of which extends AbstractConverter directly with a
         * concrete type argument that this constructor reads.
         */
        @SuppressWarnings("unchecked")
        AbstractConverter() {
            // takes the target type from the subclass's generic superclass
            this.type = (Class<T>) ((ParameterizedType) getClass()
                    .getGenericSuperclass()).getActualTypeArguments()[0];
        }

        /**
         * Returns the value unchanged when it already is the target type; Class.cast also returns
         * null for null, so null input never reaches convertValue.
         */
        public T convert(Object origin) throws SilentException {
            T result = null;
            try {
                result = this.type.cast(origin);
                return result;
            } catch (ClassCastException e) {
            }

            // The subclass's parse runs only when the cast fails; unchecked errors such as
            // NumberFormatException become SilentException.
            try {
                result = convertValue(origin, type);
            } catch (SilentException e) {
                throw e;
            } catch (Exception e) {
                String msg = String.format("%s convert to  %s failed!", origin, this.type);
                throw new SilentException(msg, e.getCause());
            }

            return result;
        }

        /**
         * Called with a non-null value that is not already of the target type.
         */
        abstract T convertValue(Object origin, Class<T> type) throws SilentException;
    }

    /**
     * Uses String.valueOf, so a JSONObject or a number becomes its text form.
     */
    static class StringConverter extends AbstractConverter<String> {
        protected String convertValue(Object origin, Class<String> type) throws SilentException {
            return parseString(origin, type);
        }

        protected String parseString(Object origin, Class<String> type) throws SilentException {
            return String.valueOf(origin);
        }
    }

    /**
     * Parses the value's text; e.g. "42" gives 42, while "4.2" throws and is reported as
     * SilentException.
     */
    static class IntegerConverter extends AbstractConverter<Integer> {
        protected Integer convertValue(Object origin, Class<Integer> type) throws SilentException {
            return parseInt(origin, type);
        }

        protected Integer parseInt(Object origin, Class<Integer> type) throws SilentException {
            return Integer.valueOf(origin.toString());
        }
    }

    /**
     * Accepts any numeric text; e.g. an Integer 1 fails the cast and is parsed from "1" to 1.0.
     */
    static class DoubleConverter extends AbstractConverter<Double> {
        protected Double convertValue(Object origin, Class<Double> type) throws SilentException {
            return parseDouble(origin, type);
        }

        protected Double parseDouble(Object origin, Class<Double> type) throws SilentException {
            return Double.valueOf(origin.toString());
        }
    }

    /**
     * Parses the text as a Float, so a Double 0.1 from JSON becomes the nearest float.
     */
    static class FloatConverter extends AbstractConverter<Float> {
        protected Float convertValue(Object origin, Class<Float> type) throws SilentException {
            return parseFloat(origin, type);
        }

        protected Float parseFloat(Object origin, Class<Float> type) throws SilentException {
            return Float.valueOf(origin.toString());
        }
    }

    /**
     * Parses the text as a Long, so a Double such as 3.0 gives the text "3.0", which fails to
     * parse.
     */
    static class LongConverter extends AbstractConverter<Long> {
        protected Long convertValue(Object origin, Class<Long> type) throws SilentException {
            return parseLong(origin, type);
        }

        protected Long parseLong(Object origin, Class<Long> type) throws SilentException {
            return Long.valueOf(origin.toString());
        }
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case; any other text, e.g. "1" or
     * "yes", gives false rather than an error.
     */
    static class BooleanConverter extends AbstractConverter<Boolean> {
        protected Boolean convertValue(Object origin, Class<Boolean> type) throws SilentException {
            return parseBoolean(origin, type);
        }

        protected Boolean parseBoolean(Object origin, Class<Boolean> type) throws SilentException {
            return Boolean.valueOf(origin.toString());
        }
    }
}
