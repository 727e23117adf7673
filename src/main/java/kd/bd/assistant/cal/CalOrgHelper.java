/*
 * Finds the cost accounting organizations whose calculation ranges include a given storage
 * organization, using one query over range entries.
 */
package kd.bd.assistant.cal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本核算组织
 */
public class CalOrgHelper {

    /**
     * 核算范围中包含该库存组织的成本核算组织
     */
    public static List<Long> getCalOrgByStorageOrgUnit(Long storageOrgId) {
        List<Long> calOrgIds = new ArrayList<>();
        for (DynamicObject calRange : QueryServiceHelper.query("cal_bd_calrange", "calorg",
                new QFilter[] {new QFilter("entry.storageorgunit", "=", storageOrgId)})) {
            long calOrgId = calRange.getLong("calorg");
            // Several range entries can name the same organization; the contains check keeps
            // first-seen order and drops repeats.
            if (!calOrgIds.contains(calOrgId)) {
                calOrgIds.add(calOrgId);
            }
        }
        return calOrgIds;
    }
}
