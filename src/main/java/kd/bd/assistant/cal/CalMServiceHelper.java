/*
 * Reads a system property flag for the new balance table, and forwards inventory category changes
 * to the cost accounting service by remote dispatch; the two methods share no state.
 */
package kd.bd.assistant.cal;

import java.util.Set;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 成本核算服务
 */
public class CalMServiceHelper {

    /**
     * 是否启用新余额表，系统属性 cal.isNewBalance，默认 false
     */
    public static boolean isNewBalance() {
        // parseBoolean ignores case, and any value other than true counts as false.
        return Boolean.parseBoolean(System.getProperty("cal.isNewBalance", "false"));
    }

    /**
     * 物料核算信息的存货类别变化后，请成本核算应用刷新核算数据
     */
    public static void materialCategoryChangedRefreshCalData(Set<Long> materialCalInfoIds) {
        DispatchServiceHelper.invokeBizService("scm", "cal", "CalMService", "materialCategoryChangedRefreshCalData", materialCalInfoIds);
    }
}
