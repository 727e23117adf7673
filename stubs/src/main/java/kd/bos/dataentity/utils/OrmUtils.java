/*
 * Stand-in for the host platform's ORM utilities, not its code.
 */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

public class OrmUtils {

    /** A deep copy, a new object, with its primary key cleared when asked. */
    public static Object clone(Object dataEntity, DynamicObjectType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = Store.copy((DynamicObject) dataEntity, false);
        if (clearPrimaryKeyValue) {
            copy.set("id", null);
        }
        return copy;
    }
}
