/*
 * Stand-in for the host platform's operation rule set writer, not its code: rule sets are rows of
 * bos_opbizruleset (objecttype, opbizrule) with one entryentity line per operation key.
 */
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OpBizRuleSetWriter {
    private static final String RULE_SET = "bos_opbizruleset";

    public static void saveOpBizRuleSet(String formId, String rule, List<String> operationKeys) {
        QFilter filter = new QFilter("objecttype", "=", formId).and("opbizrule", "=", rule);
        DynamicObject ruleSet = BusinessDataServiceHelper.loadSingle(RULE_SET, "*", filter.toArray());
        if (ruleSet == null) {
            ruleSet = BusinessDataServiceHelper.newDynamicObject(RULE_SET);
            ruleSet.set("objecttype", formId);
            ruleSet.set("opbizrule", rule);
        }
        DynamicObjectCollection lines = ruleSet.getDynamicObjectCollection("entryentity");
        lines.clear();
        for (String operationKey : operationKeys) {
            DynamicObject line = (DynamicObject) lines.getDynamicObjectType().createInstance();
            line.set("operationkey", operationKey);
            lines.add(line);
        }
        SaveServiceHelper.save(new DynamicObject[] {ruleSet});
    }
}
