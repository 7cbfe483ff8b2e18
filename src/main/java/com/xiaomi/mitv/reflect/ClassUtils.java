package com.xiaomi.mitv.reflect;

public class ClassUtils {

    /**
     * Get a innermost nonarray component class.
     * <br/>
     * for example,given Integer[][][].class,this method will return Integer.class.
     */
    public static Class<?> innermostComponentType(Class<?> cls) {
        if (cls == null) {
            return null;
        }

        // Recurses once per array dimension. Returns null only for null input.
        return cls.isArray() ? innermostComponentType(cls.getComponentType()) : cls;
    }

    /**
     * determine given class is simple type.
     * <br/>
     * simple type includes primitive types,String.class and the Long,Integer,Float,Boolean and Double boxes.
     */
    public static boolean isSimpleType(Class<?> type) {
        // Throws NullPointerException on null. Short, Byte and Character boxes are not counted as
        // simple.
        return type.isPrimitive()
                || (type == Long.class)
                || (type == Integer.class)
                || (type == Float.class)
                || (type == Boolean.class)
                || (type == Double.class)
                || (type == String.class);
    }
}
