/*
 * Stand-in for the host platform's app directory, not its code: apps are rows of bos_devportal_bizapp.
 */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizAppServiceHelp {

    public static String getAppIdByAppNumber(String appNumber) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id",
                new QFilter("number", "=", appNumber).toArray());
        return app == null ? null : app.getString("id");
    }
}
