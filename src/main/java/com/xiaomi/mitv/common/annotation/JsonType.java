package com.xiaomi.mitv.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean that is decoded from JSON. When statusKey is set, the value under it must equal
 * statusValue, otherwise decoding fails with that status and the text under messageKey; when
 * dataKey is set, the bean is read from the value under it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JsonType {
    String statusKey() default "";

    int statusValue() default 0;

    String messageKey() default "";

    String dataKey() default "";
}
