package com.xiaomi.mitv.convert;

import com.xiaomi.mitv.error.SilentException;

public final class ObjectConverter {
    /**
     * origin <code>Object</code> should be in the format supports by
     * {@link ConverterFactory}
     */
    public static <T> T convert(Class<T> type, Object origin) throws SilentException {
        return ConverterFactory.getConverter(type).convert(origin);
    }

    /**
     * The flag matters only for a class both annotated and a creator; true selects bean
     * conversion.
     */
    public static <T> T convert(Class<T> type, Object origin, boolean isJsonType) throws SilentException {
        return ConverterFactory.getConverter(type, isJsonType).convert(origin);
    }
}
