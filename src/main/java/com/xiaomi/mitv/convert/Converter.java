/*
 * Contract for turning an arbitrary source value into a T, failing with SilentException.
 */
package com.xiaomi.mitv.convert;

import com.xiaomi.mitv.error.SilentException;

interface Converter<T> {
    public T convert(Object value) throws SilentException;
}
