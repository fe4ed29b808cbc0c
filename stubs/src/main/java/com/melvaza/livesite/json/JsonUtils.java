// Stand-in for the host's JSON API (not the real product): writes maps, lists, arrays and beans
// (their readable properties) as JSON through an allow list, and reads a JSON object into a
// target's writable properties.
package com.melvaza.livesite.json;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJson(Map map) {
        return toJson(map, new JsonConfig());
    }

    public static String toJson(Object value, JsonConfig config) {
        try {
            return MAPPER.writeValueAsString(tree(value, config));
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot write JSON: " + e.getMessage(), e);
        }
    }

    /** Sets each member of the JSON object on the target, through the config's helper if it has one. */
    public static void fromJson(String json, Object target, JsonConfig config) {
        Map<String, Object> members;
        try {
            members = MAPPER.readValue(json, Map.class);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read JSON: " + e.getMessage(), e);
        }
        BeanWrapper bean = new BeanWrapperImpl(target);
        for (Map.Entry<String, Object> m : members.entrySet()) {
            JsonBeanHelper helper = config.getHelper(m.getKey());
            if (bean.isWritableProperty(m.getKey())) {
                bean.setPropertyValue(m.getKey(), helper == null ? m.getValue() : helper.toBean(m.getValue()));
            }
        }
    }

    private static Object tree(Object value, JsonConfig config) throws Exception {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            Object[] items = value instanceof Collection ? ((Collection) value).toArray() : toArray(value);
            List<Object> list = new ArrayList<Object>();
            for (Object item : items) {
                list.add(tree(item, config));
            }
            return list;
        }
        Map<String, Object> object = new LinkedHashMap<String, Object>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                put(object, String.valueOf(e.getKey()), e.getValue(), config);
            }
            return object;
        }
        if (value.getClass().getName().startsWith("java.") || value instanceof Enum) {
            return value.toString();
        }
        for (PropertyDescriptor p : Introspector.getBeanInfo(value.getClass(), Object.class).getPropertyDescriptors()) {
            if (p.getReadMethod() != null) {
                put(object, p.getName(), p.getReadMethod().invoke(value), config);
            }
        }
        return object;
    }

    private static void put(Map<String, Object> object, String name, Object value, JsonConfig config) throws Exception {
        if (config.allows(name)) {
            object.put(name, tree(value, config.below(name)));
        }
    }

    private static Object[] toArray(Object array) {
        Object[] items = new Object[Array.getLength(array)];
        for (int i = 0; i < items.length; i++) {
            items[i] = Array.get(array, i);
        }
        return items;
    }
}
