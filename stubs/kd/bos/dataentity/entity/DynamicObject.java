// Stand-in for the platform's DynamicObject: an entity row whose fields are kept in a map.
package kd.bos.dataentity.entity;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

    @JsonValue
    private final Map<String, Object> fields = new LinkedHashMap<>();

    /** A dotted name such as "bizappid.number" walks nested objects. */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return fields.get(name);
        }
        DynamicObject ref = getDynamicObject(name.substring(0, dot));
        return ref == null ? null : ref.get(name.substring(dot + 1));
    }

    public void set(String name, Object value) {
        fields.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : ((Number) value).longValue();
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) fields.computeIfAbsent(name, key -> new DynamicObjectCollection());
    }

    public Object getPkValue() {
        return fields.get("id");
    }

    /** A deep copy: nested objects and entries are copied too. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject();
        fields.forEach((name, value) -> copy.set(name, value instanceof DynamicObject ? ((DynamicObject) value).copy()
                : value instanceof DynamicObjectCollection ? ((DynamicObjectCollection) value).copy() : value));
        return copy;
    }
}
