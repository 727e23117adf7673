/*
 * Stand-in for the host platform's log service, not its code: each log is a row of bos_log.
 */
package kd.bos.servicehelper.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogServiceHelper {

    public static void addLog(AppLogInfo logInfo) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log");
        log.set("user", logInfo.getUserId());
        log.set("optime", logInfo.getOpTime());
        log.set("appid", logInfo.getAppId());
        log.set("formid", logInfo.getFormId());
        log.set("opname", logInfo.getOpName());
        log.set("description", logInfo.getDescription());
        log.set("org", logInfo.getOrgId());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
