/*
 * Checks that saving route registrations adds their operation keys to the MmcGenRoute rule set of
 * each form, creating a rule set for a form that has none. It also checks that saving the same
 * routes again changes nothing.
 */
package kd.bd.assistant.opplugin.mmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import kd.bd.assistant.OperationTestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class MmcGenRouteServiceRegistOpBizRuleOpTest extends OperationTestBase {

    private static Set<String> operationKeys(String formId) {
        Set<String> keys = new TreeSet<>();
        for (DynamicObject ruleSet : stored("bos_opbizruleset")) {
            // Only rule sets of the given form with rule MmcGenRoute count; the Other rule set of
            // the same form is ignored.
            if (formId.equals(ruleSet.getString("objecttype")) && "MmcGenRoute".equals(ruleSet.getString("opbizrule"))) {
                ruleSet.getDynamicObjectCollection("entryentity").forEach(line -> keys.add(line.getString("operationkey")));
            }
        }
        return keys;
    }

    private static void saveRoutes() {
        DynamicObject[] routes = {
                newRow("mmc_genroute_regist", "{'formid':'pom_mftorder','opkey':'audit'}"),
                newRow("mmc_genroute_regist", "{'formid':'pom_mftorder','opkey':' submit'}"),
                newRow("mmc_genroute_regist", "{'formid':{'id':'pom_plan'},'opkey':'save'}")};
        assertTrue(run("mmc_genroute_regist", "save", MmcGenRouteServiceRegistOpBizRuleOp.class, null, routes).isSuccess());
    }

    @Test
    public void savedRoutesAreRegisteredBesideTheExistingKeys() {
        seed("{'bos_formmeta':[{'id':'pom_plan'}],'bos_opbizruleset':[{'id':70,'objecttype':'pom_mftorder','opbizrule':'MmcGenRoute',"
                + "'entryentity':[{'operationkey':'save'}]},{'id':71,'objecttype':'pom_mftorder','opbizrule':'Other','entryentity':[]}]}");

        saveRoutes();

        assertEquals(new TreeSet<>(list("audit", "save", "submit")), operationKeys("pom_mftorder"));
        assertEquals(new TreeSet<>(list("save")), operationKeys("pom_plan"));
        // Three rule sets: the two seeded ones plus a new one for pom_plan.
        assertEquals(3, stored("bos_opbizruleset").size());
        String ruleSets = Store.toJson(stored("bos_opbizruleset").stream().map(Store::toPrintable).toArray());

        saveRoutes();

        // The JSON snapshot must be unchanged after the second save, so keys are not added twice
        // and no rule set is created again.
        assertEquals(ruleSets, Store.toJson(stored("bos_opbizruleset").stream().map(Store::toPrintable).toArray()));
    }
}
