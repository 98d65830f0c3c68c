// Stand-in for the platform's entity data service: an in-memory table per entity, copies in and out.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();

    private final Map<Long, DynamicObject> table;

    public HRBaseServiceHelper(String entityName) {
        this.table = TABLES.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObjectCollection().addNew();
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne("", pk);
    }

    public DynamicObject queryOriginalOne(String fields, Object pk) {
        return queryOne(fields, pk);
    }

    /**
     * The fields list is ignored and the whole stored row comes back as a copy, whereas the
     * platform's queryOne loads only the listed properties.
     */
    public DynamicObject queryOne(String fields, Object pk) {
        DynamicObject row = pk instanceof Number ? table.get(((Number) pk).longValue()) : null;
        return row == null ? null : row.copy();
    }

    /**
     * Here too the fields list is ignored, so each matching row comes back whole, where the
     * platform selects only the listed fields.
     */
    public DynamicObject[] query(String fields, QFilter[] filters) {
        return select(filters).stream().map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public void saveOne(DynamicObject row) {
        table.put(row.getLong("id"), row.copy());
    }

    public void save(DynamicObject[] rows) {
        Arrays.stream(rows).forEach(this::saveOne);
    }

    public void save(DynamicObjectCollection rows) {
        rows.forEach(this::saveOne);
    }

    public int deleteByFilter(QFilter[] filters) {
        List<DynamicObject> rows = select(filters);
        rows.forEach(row -> table.remove(row.getLong("id")));
        return rows.size();
    }

    private List<DynamicObject> select(QFilter[] filters) {
        return table.values().stream().filter(row -> Arrays.stream(filters).allMatch(filter -> filter.matches(row)))
                .collect(Collectors.toList());
    }

    /** For TXHandle: a copy of every table; stored rows are never changed in place, so they are shared. */
    public static Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        TABLES.forEach((name, rows) -> copy.put(name, new LinkedHashMap<>(rows)));
        return copy;
    }

    /** For TXHandle: puts every table back as the snapshot holds it. */
    public static void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        TABLES.forEach((name, rows) -> {
            rows.clear();
            rows.putAll(snapshot.getOrDefault(name, Map.of()));
        });
    }
}
