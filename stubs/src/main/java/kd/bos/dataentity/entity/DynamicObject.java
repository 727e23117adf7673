/*
 * Stand-in for the host platform's dynamic object, not its code: a row of the in-memory store, an
 * entry line or a query result row.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The fields as they are held, for the stand-in host. */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    /** An exact key first, else navigation through references ("a.b"). */
    public Object get(String key) {
        if (values.containsKey(key) || !key.contains(".")) {
            return values.get(key);
        }
        return Store.navigate(this, key);
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String key) {
        Number number = Store.toNumber(get(key));
        return number == null ? 0L : number.longValue();
    }

    public int getInt(String key) {
        Number number = Store.toNumber(get(key));
        return number == null ? 0 : number.intValue();
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        return Boolean.TRUE.equals(value) || "1".equals(value) || Character.valueOf('1').equals(value)
                || "true".equals(value);
    }

    public Date getDate(String key) {
        return Store.toDate(get(key));
    }

    public LocaleString getLocaleString(String key) {
        return new LocaleString(getString(key));
    }

    /** A raw id on a reference field gives the stored row with that primary key, or null. */
    public DynamicObject getDynamicObject(String key) {
        Object value = Store.resolve(get(key));
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** A missing entry is an empty collection typed by its name, kept on the object. */
    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object value = get(key);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection collection = new DynamicObjectCollection(new DynamicObjectType(key));
        values.put(key, collection);
        return collection;
    }
}
