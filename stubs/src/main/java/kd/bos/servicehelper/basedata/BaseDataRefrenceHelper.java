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
        return Store.entityNames().stream().filter(name -> !name.equals(entityName))
                .flatMap(name -> Store.rows(name).stream()).anyMatch(row -> refersTo(row, entityName, pk));
    }

    private static boolean refersTo(DynamicObject object, String entityName, Object pk) {
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObject && entityName.equals(((DynamicObject) value).getDataEntityType().getName())
                    && Store.same(((DynamicObject) value).getPkValue(), pk)) {
                return true;
            }
            if (value instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) value).stream().anyMatch(line -> refersTo(line, entityName, pk))) {
                return true;
            }
        }
        return false;
    }
}
