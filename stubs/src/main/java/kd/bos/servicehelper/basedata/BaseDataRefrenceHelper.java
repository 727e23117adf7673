/*
 * Stand-in for the host platform's reference check, not its code: whether a row of another entity
 * of the in-memory store refers to the row, at any depth of its entries.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Store;

public class BaseDataRefrenceHelper {

    public static boolean isRefrenced(String entityName, Object pk) {
        DynamicObject target = Store.rows(entityName).stream().filter(row -> Store.same(row.getPkValue(), pk)).findFirst().orElse(null);
        if (target == null) {
            return false;
        }
        return Store.entityNames().stream().filter(name -> !name.equals(entityName))
                .flatMap(name -> Store.rows(name).stream()).anyMatch(row -> refersTo(row, target));
    }

    private static boolean refersTo(DynamicObject object, DynamicObject target) {
        for (Object value : object.getValues().values()) {
            if (value == target) {
                return true;
            }
            if (value instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) value).stream().anyMatch(line -> refersTo(line, target))) {
                return true;
            }
        }
        return false;
    }
}
