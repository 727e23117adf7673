/*
 * Checks that auditing a sensitive parameter change writes each entry's new value into its
 * organization's parameters under the bei application. When that application is not registered,
 * the audit fails without changing anything.
 */
package kd.bd.assistant.opplugin.param;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bd.assistant.OperationTestBase;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SensitiveParamChangeAuditOpTest extends OperationTestBase {
    /**
     * Bill 1 changes bei003 to custom with 15 minutes for org 100 and 30 for org 101; only org 100
     * has a stored parameter row, holding bei003 auto and bei009 5. The string is left open so
     * each test appends the app registry or just closes it.
     */
    private static final String BILL = "{'bd_sensitiveparam_change':[{'id':1,'billstatus':'B','changeparam':'bei003','entry':["
            + "{'changeorg':{'id':100},'afterprop':'custom','custommin':15},{'changeorg':{'id':101},'afterprop':'custom','custommin':30}]}],"
            + "'bos_org':[{'id':100},{'id':101}],"
            + "'bos_sysparameter':[{'id':400,'appid':'bei01','viewtype':'15','org':{'id':100},'actbookid':0,'bei003':'auto','bei009':5}]";

    private static Object parameter(long orgId, String key) {
        // Reads through the parameter cache for app bei01, view type 15 and the given org, so the
        // assertions see what the audit wrote.
        return SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("bei01", "15", orgId, 0L), key);
    }

    @Test
    public void auditWritesTheNewValueIntoEachOrgsParameters() {
        seed(BILL + ",'bos_devportal_bizapp':[{'id':'bei01','number':'bei'}]}");

        OperationResult result = run("bd_sensitiveparam_change", "audit", SensitiveParamChangeAuditOp.class, null, 1L);

        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("custom", parameter(100L, "bei003"));
        // The custom minutes land in bei009, replacing 5 with 15 for org 100.
        assertEquals(15, parameter(100L, "bei009"));
        assertEquals("custom", parameter(101L, "bei003"));
        assertEquals(30, parameter(101L, "bei009"));
    }

    @Test
    public void aCustomIntervalIsNotCarriedIntoTheNextEntrysOrg() {
        // Makes the second entry manual with no minutes, so the first entry's interval must not be
        // carried over.
        seed(BILL.replace("'afterprop':'custom','custommin':30", "'afterprop':'manual'")
                + ",'bos_devportal_bizapp':[{'id':'bei01','number':'bei'}]}");

        assertTrue(run("bd_sensitiveparam_change", "audit", SensitiveParamChangeAuditOp.class, null, 1L).isSuccess());

        assertEquals("manual", parameter(101L, "bei003"));
        assertNull(parameter(101L, "bei009"));
    }

    @Test
    public void missingAppFailsTheAudit() {
        // Without the bos_devportal_bizapp row, the bei number resolves to no app ID.
        seed(BILL + "}");

        OperationResult result = run("bd_sensitiveparam_change", "audit", SensitiveParamChangeAuditOp.class, null, 1L);

        assertFalse(result.isSuccess());
        assertNotNull(result.getMessage());
        // The bill stays in B and org 100 keeps auto, so nothing is written on failure.
        assertEquals("B", stored(1L).getString("billstatus"));
        assertEquals("auto", parameter(100L, "bei003"));
    }
}
