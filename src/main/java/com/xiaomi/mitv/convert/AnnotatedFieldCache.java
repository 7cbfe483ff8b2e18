/*
 * Builds, once per class, a map from each @JsonField-annotated declared field's JSON key path to
 * that field, and keeps it for later calls. Only fields declared on the class itself are read, not
 * inherited ones. Each key path is the annotation's path followed by the field's key.
 */
package com.xiaomi.mitv.convert;

import android.text.TextUtils;

import com.xiaomi.mitv.common.annotation.JsonField;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

final class AnnotatedFieldCache {
    private Map<Class<?>, Map<String[], Field>> cache = new HashMap<Class<?>, Map<String[], Field>>();
    
    public Map<String[], Field> getFieldMap(Class<?> clazz){
      if(!cache.containsKey(clazz)){
        Field[] fields = clazz.getDeclaredFields();
        Map<String[], Field> fieldMap = new HashMap<String[], Field>();
        for(Field field : fields){
            if(field.isAnnotationPresent(JsonField.class)){
                JsonField jsonField = field.getAnnotation(JsonField.class);
                String key = jsonField.name();
                String[] keyPath = jsonField.path();
                // An empty or missing name falls back to the empty key when emptyKey is set, and
                // otherwise to the field name; e.g. path {"data"} with no name on a field id gives
                // {"data","id"}.
                if(TextUtils.isEmpty(key)){
                  if(jsonField.emptyKey()){
                    key = "";
                  }else{
                    key = field.getName();
                  }
                }
                if(key != null){
                    fieldMap.put(buildKeyPath(key, keyPath), field);
                    // Made accessible here so that the bean converter's Field.set can write
                    // private fields.
                    field.setAccessible(true);
                }
            }
        }
        cache.put(clazz, fieldMap);
      }
      
      return cache.get(clazz);
    }
    
    // appends the key to the path; the key is always the last element
    private static String[] buildKeyPath(String key,String[] keyPath){
        String[] fullPath = null;
        if(keyPath == null || keyPath.length ==0){
           fullPath = new String[]{key};
        }else{
            fullPath = new String[keyPath.length + 1];
            System.arraycopy(keyPath, 0, fullPath, 0, keyPath.length);
            fullPath[keyPath.length] = key;
        }
        return fullPath;
    }
}
