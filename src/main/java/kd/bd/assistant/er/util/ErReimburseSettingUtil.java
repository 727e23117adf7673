/*
 * Replaces a user's reimbursement level entries with one entry per company number taken from the
 * given collection, then saves the user's reimbursement setting.
 */
package kd.bd.assistant.er.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 我的报销设置
 */
public class ErReimburseSettingUtil {

    /**
     * 每个公司（按编码）保留集合中的最后一条分录，保存为人员报销设置的报销级别分录
     */
    public static void updateRelation(Long userId, DynamicObjectCollection entries) {
        Map<String, DynamicObject> companyEntries = new LinkedHashMap<>(entries.size());
        for (DynamicObject entry : entries) {
            String companyNumber = String.valueOf(entry.get("company.number"));
            // Removing before putting moves a repeated company to the end of the insertion order,
            // so the last entry wins in both value and position; for example, companies A, B, A
            // yield B and then the second A. Entries without a company number all share the key
            // "null".
            companyEntries.remove(companyNumber);
            companyEntries.put(companyNumber, entry);
        }
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(userId, "er_reimbursesetting");
        DynamicObjectCollection reimlevelentry = setting.getDynamicObjectCollection("reimlevelentry");
        reimlevelentry.clear();
        reimlevelentry.addAll(companyEntries.values());
        SaveServiceHelper.save(new DynamicObject[] {setting});
    }
}
