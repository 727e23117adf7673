/*
 * Stand-in for the host platform's data set row, not its code: one query result row.
 */
package kd.bos.algo;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Long getLong(String field) {
        return values.getLong(field);
    }

    public Date getDate(String field) {
        return values.getDate(field);
    }
}
