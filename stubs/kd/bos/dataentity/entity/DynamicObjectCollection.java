// Stand-in for the platform's DynamicObjectCollection: the rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    /** One id sequence for all rows, above the int range. */
    private static final AtomicLong SEQUENCE = new AtomicLong(1L << 32);

    /** Adds a new row with a fresh id. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject();
        row.set("id", SEQUENCE.incrementAndGet());
        add(row);
        return row;
    }

    DynamicObjectCollection copy() {
        DynamicObjectCollection copy = new DynamicObjectCollection();
        forEach(row -> copy.add(row.copy()));
        return copy;
    }
}
