package com.xiaomi.mitv.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a field to the JSON value under name (the field's own name when blank), found by
 * following path first; emptyKey maps a blank name to the key "".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonField {
    String name() default "";

    String[] path() default {};

    boolean emptyKey() default false;
}
