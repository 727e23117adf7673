/*
 * Builds one application log record stamped with the current time and with the user from the
 * request context, then hands it to the log service.
 */
package kd.bd.assistant.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * 业务操作日志
 */
public class BizLogHelper {

    /**
     * 以当前用户和当前时间写一条操作日志
     */
    public static void addLog(String appId, String formId, String opName, String description, Long orgId) {
        AppLogInfo logInfo = new AppLogInfo();
        // Needs a request context on the current thread; the user is never taken from the caller.
        logInfo.setUserId(RequestContext.get().getCurrUserId());
        logInfo.setOpTime(new Date());
        logInfo.setAppId(appId);
        logInfo.setFormId(formId);
        logInfo.setOpName(opName);
        logInfo.setDescription(description);
        logInfo.setOrgId(orgId);
        LogServiceHelper.addLog(logInfo);
    }
}
