/*
 * Checks that auditing bd_materialcalinfo rows fails for any material found on a vouchered bill
 * booked within the current period of that bill's cost account. Each test runs twice, once for
 * each value of the cal.check_materialCalInfo_mode property. The property and a capture of
 * System.err are set before each test and undone after it. Results are read from the operation
 * result, the stored rows, the passed option and the captured error output.
 */
package kd.bd.assistant.plugin.cal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import kd.bd.assistant.OperationTestBase;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

/** Runs with the first validator, then with V2 (its switch on). */
@RunWith(Parameterized.class)
public class MaterialCalInfoAuditOPTest extends OperationTestBase {
    /**
     * Kept so that restore can put the real error stream back.
     */
    private final PrintStream standardError = System.err;
    /**
     * Collects what the run writes to System.err; one test searches it for the refresh call.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @Parameterized.Parameter
    public boolean v2;

    @Parameterized.Parameters(name = "V2 {0}")
    public static Collection<Object> modes() {
        // false runs the first validator, true the V2 one.
        return Arrays.asList(false, true);
    }

    @Before
    public void seedCostData() {
        // Set before any run, so the operation sees this round's mode.
        System.setProperty("cal.check_materialCalInfo_mode", String.valueOf(v2));
        // Auto-flush makes each print visible to log.toString() at once.
        System.setErr(new PrintStream(log, true));
        // Cost account 600 of org 100 is in period 700. Cost records 800 (vouchered, M001) and 801
        // (not vouchered, M002) are booked inside that period, and 802 (vouchered, M002) is booked
        // before it. Both material cost rows have ctrlstrategy 7 and status A.
        seed("{'bd_material':[{'id':500,'number':'M001'},{'id':501,'number':'M002'}],'bos_org':[{'id':100}],"
                + "'cal_bd_costaccount':[{'id':600,'calorg':{'id':100},'enable':true}],'bd_period':[{'id':700,'begindate':'2026-12-01'}],"
                + "'cal_sysctrlentity':[{'id':710,'costaccount':{'id':600},'currentperiod':{'id':700}}],'cal_costrecord_subentity':["
                + "{'id':800,'costaccount':{'id':600},'calorg':{'id':100},'bookdate':'2026-12-05','isvoucher':'1','entry':[{'material':{'id':500}}]},"
                + "{'id':801,'costaccount':{'id':600},'calorg':{'id':100},'bookdate':'2026-12-06','isvoucher':'0','entry':[{'material':{'id':501}}]},"
                + "{'id':802,'costaccount':{'id':600},'calorg':{'id':100},'bookdate':'2026-11-06','isvoucher':'1','entry':[{'material':{'id':501}}]}],"
                + "'bd_materialcalinfo':[{'id':1,'masterid':{'id':500},'createorg':{'id':100},'ctrlstrategy':'7','status':'A'},"
                + "{'id':2,'masterid':{'id':501},'createorg':{'id':100},'ctrlstrategy':'7','status':'A'}]}");
    }

    @After
    public void restore() {
        // Undone after each test so neither the property nor the captured stream leaks into other
        // tests.
        System.setErr(standardError);
        System.clearProperty("cal.check_materialCalInfo_mode");
    }

    @Test
    public void vouchersInTheCurrentPeriodBlockTheAudit() {
        // Record 800 is vouchered and inside the period, so M001 is blocked.
        OperationResult result = run("bd_materialcalinfo", "audit", MaterialCalInfoAuditOP.class, null, 1L);

        assertFalse(result.isSuccess());
        assertEquals(list("“M001”存在已生成凭证的单据，审核失败。"), messages(result));
        // A failed audit leaves the row at status A.
        assertEquals("A", stored(1L).getString("status"));
    }

    @Test
    public void materialWithBusinessDataIsAuditedAndRefreshed() {
        // The test's own option is passed in so that the variable the operation sets can be read
        // afterwards.
        OperateOption option = OperateOption.create();
        // M002's only vouchered record, 802, lies before the current period, and 801 is not
        // vouchered, so the audit goes through.
        OperationResult result = run("bd_materialcalinfo", "audit", MaterialCalInfoAuditOP.class, option, 2L);

        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("C", stored(2L).getString("status"));
        // The audited id is published as a JSON array of strings.
        assertEquals("[\"2\"]", option.getVariableValue("refresh_inventory_category"));
        // The captured output shows the cost-data refresh called with the audited ids.
        assertTrue(log.toString(), log.toString().contains("materialCategoryChangedRefreshCalData [[2]]"));
    }

    @Test
    public void aVoucheredPriceBillBlocksEveryMaterialOnIt() {
        // Adds material M003 and two price bills of account 600 booked inside the period: 820 with
        // M002 and M001, and 821 with M003 and M001. Neither bill has an isvoucher flag. The
        // ai_daptracker rows name them as source bills, and the test expects that to count as
        // vouchered.
        seed("{'bd_material':[{'id':502,'number':'M003'}],'bd_materialcalinfo':[{'id':3,'masterid':{'id':502},'createorg':{'id':100},'ctrlstrategy':'7'}],"
                + "'cal_price_provbill':[{'id':820,'costaccount':{'id':600},'org':{'id':100},'bookdate':'2026-12-05','entry':[{'material':{'id':501}},{'material':{'id':500}}]}],"
                + "'cal_price_revbill':[{'id':821,'costaccount':{'id':600},'org':{'id':100},'bookdate':'2026-12-05','entry':[{'material':{'id':502}},{'material':{'id':500}}]}],"
                + "'ai_daptracker':[{'id':830,'sourcebillid':820},{'id':831,'sourcebillid':821}]}");

        OperationResult result = run("bd_materialcalinfo", "audit", MaterialCalInfoAuditOP.class, null, 1L, 2L, 3L);

        assertFalse(result.isSuccess());
        // Each of the three materials lies on a tracked bill, so all three fail. The messages are
        // compared as sets because their order is not part of the check.
        assertEquals(new HashSet<>(list("“M001”存在已生成凭证的单据，审核失败。", "“M002”存在已生成凭证的单据，审核失败。", "“M003”存在已生成凭证的单据，审核失败。")), new HashSet<>(messages(result)));
    }

    @Test
    public void billsBeforeTheCurrentPeriodOfTheirOwnAccountDoNotCount() {
        // Adds account 601, whose period 701 starts before period 700 and before record 802, plus
        // cost row 3 for M002 with ctrlstrategy 5. Record 802 would fall inside period 701, but it
        // belongs to account 600, whose current period starts after it, so it must not block.
        seed("{'cal_bd_costaccount':[{'id':601,'enable':true}],'bd_period':[{'id':701,'begindate':'2026-11-01'}],"
                + "'cal_sysctrlentity':[{'id':711,'costaccount':{'id':601},'currentperiod':{'id':701}}],"
                + "'bd_materialcalinfo':[{'id':3,'masterid':{'id':501},'createorg':{'id':100},'ctrlstrategy':'5','status':'A'}]}");

        OperationResult result = run("bd_materialcalinfo", "audit", MaterialCalInfoAuditOP.class, null, 3L);

        // The messages are shown if this assertion fails.
        assertTrue(messages(result).toString(), result.isSuccess());
        assertEquals("C", stored(3L).getString("status"));
    }
}
