/*
 * Finds a bank category by trying an exact code match first and a name-containment scan second.
 */
package kd.bd.assistant.plugin.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 银行类别匹配
 */
public class BankCateHelper {

    /**
     * 先按联行号前三位匹配银行类别编码，再按银行名称包含银行类别名称匹配，都没有时返回null
     */
    public static DynamicObject findBankCate(String name, String unionNumber) {
        // Only the first three characters are compared; for example, a union number starting 102
        // matches category number 102. A shorter or null number skips straight to the name scan.
        if (unionNumber != null && unionNumber.length() >= 3) {
            DynamicObject bankCate = BusinessDataServiceHelper.loadSingle("bd_bankcate", "id,number,name,logo",
                    new QFilter[] {new QFilter("number", "=", unionNumber.substring(0, 3))});
            if (bankCate != null) {
                return bankCate;
            }
        }
        if (EmptyUtil.isEmpty(name)) {
            return null;
        }
        // Loads every category with no filter and returns the first one, in load order, whose
        // non-blank name occurs in the bank name, so overlapping names depend on that order.
        for (DynamicObject bankCate : BusinessDataServiceHelper.load("bd_bankcate", "id,number,name,logo", null)) {
            String cateName = bankCate.getString("name");
            if (EmptyUtil.isNoEmpty(cateName) && name.contains(cateName)) {
                return bankCate;
            }
        }
        return null;
    }
}
