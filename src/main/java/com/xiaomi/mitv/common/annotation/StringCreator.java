package com.xiaomi.mitv.common.annotation;

/**
 * A type that builds itself from a string.
 */
public interface StringCreator<T> {
    T fromString(String value);
}
