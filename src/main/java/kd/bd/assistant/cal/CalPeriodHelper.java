/*
 * Looks up the current period of a cost account by loading the account's system control row.
 */
package kd.bd.assistant.cal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 成本账簿期间
 */
public class CalPeriodHelper {

    /**
     * 成本账簿的当前期间（cal_sysctrlentity 的 currentperiod），没有时返回null
     */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        DynamicObject sysCtrl = BusinessDataServiceHelper.loadSingle("cal_sysctrlentity", "currentperiod",
                new QFilter[] {new QFilter("costaccount", "=", costAccountId)});
        // With no control row for the account, the result is null rather than an exception.
        return sysCtrl == null ? null : sysCtrl.getDynamicObject("currentperiod");
    }
}
