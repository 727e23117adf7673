/*
 * Stand-in for the host platform's base data control, not its code: an org sees the rows it created
 * and the shared ones (ctrlstrategy "5").
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId).or("ctrlstrategy", "=", "5");
    }
}
