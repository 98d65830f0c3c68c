// Stand-in for the platform's query filter: "=" or "in" on a (dotted) property of a row.
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String compareType;
    private final Object value;

    public QFilter(String property, String compareType, Object value) {
        this.property = property;
        this.compareType = compareType;
        this.value = value;
    }

    public boolean matches(DynamicObject row) {
        Object rowValue = normalize(row.get(property));
        if (!"in".equals(compareType)) {
            return Objects.equals(rowValue, normalize(value));
        }
        Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
        return values.stream().anyMatch(one -> Objects.equals(rowValue, normalize(one)));
    }

    /** A referenced object compares by its pk, a number by its long value. */
    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? ((Number) value).longValue() : value;
    }
}
