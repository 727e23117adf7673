/*
 * Resolves an owner organization to the enabled cost accounts of the cost accounting organizations
 * whose accounting systems list it as an owner. It uses two queries chained through a set of
 * organization IDs.
 */
package kd.bd.assistant.cal;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算体系
 */
public class CalAccountingSysHelper {

    /**
     * 货主所在核算体系的成本核算组织的启用成本账簿
     */
    public Set<Long> getCostAccounts(Long ownerOrgId) {
        Set<Long> calOrgIds = new HashSet<>();
        for (DynamicObject accountingSys : QueryServiceHelper.query("cal_bd_accountingsys", "calorg",
                new QFilter[] {new QFilter("entry.owner", "=", ownerOrgId)})) {
            calOrgIds.add(accountingSys.getLong("calorg"));
        }
        Set<Long> costAccountIds = new HashSet<>();
        // Returns early with an empty set so the second query never runs with an empty in-list; an
        // owner in no accounting system has no cost accounts.
        if (calOrgIds.isEmpty()) {
            return costAccountIds;
        }
        for (DynamicObject costAccount : QueryServiceHelper.query("cal_bd_costaccount", "id",
                new QFilter[] {new QFilter("calorg", "in", calOrgIds), new QFilter("enable", "=", true)})) {
            costAccountIds.add(costAccount.getLong("id"));
        }
        return costAccountIds;
    }
}
