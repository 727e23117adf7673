/*
 * Checks the disclaimer plug-in on submit and audit of the sensitive parameter change bill. A
 * confirmed submit stamps the bill and adds a sign record, while an unconfirmed one is cancelled
 * without a message. Audit records knowing only for a user who already has a record on the bill,
 * and a confirmation without a disclaimer ID fails. The seed holds bill 1 in status A with no
 * disclaimer, and bill 2 in B linked to disclaimer 50, which user 10 already knows.
 */
package kd.bd.assistant.opplugin.disclaimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bd.assistant.OperationTestBase;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class DisclaimerRecordOpTest extends OperationTestBase {
    private static final String BILL = "bd_sensitiveparam_change";

    @Before
    public void seedBills() {
        seed("{'bos_entityobject':[{'id':'bd_sensitiveparam_change','number':'bd_sensitiveparam_change'}],"
                + "'bd_disclaimer':[{'id':50,'number':'D1'}],"
                + "'bd_sensitiveparam_change':[{'id':1,'billstatus':'A'},{'id':2,'billstatus':'B','disclaimer':{'id':50}}],"
                + "'bd_disclaimer_record':[{'id':60,'disclaimer':{'id':50},'type':'know','creater':10,'billid':2,"
                + "'billentity':'bd_sensitiveparam_change','signtime':'2026-01-01 08:00:00'}]}");
    }

    /**
     * Filters stored records by type, so tests can count sign and know records separately.
     */
    private static List<DynamicObject> records(String type) {
        return stored("bd_disclaimer_record").stream().filter(r -> type.equals(r.getString("type"))).collect(Collectors.toList());
    }

    @Test
    public void confirmedSubmitSignsTheDisclaimer() {
        // The isDoneConfirm and disclaimer option variables drive the outcome, and the disclaimer
        // ID is passed as text.
        OperationResult result = run(BILL, "submit", DisclaimerRecordOp.class, option("isDoneConfirm", "true", "disclaimer", "50"), 1L);

        assertTrue(result.getMessage(), result.isSuccess());
        DynamicObject bill = stored(1L);
        assertEquals(50L, bill.getDynamicObject("disclaimer").getPkValue());
        assertEquals("1", bill.getString("awaredisclaimer"));
        // The submitter is the current user set by the base class, 10.
        assertEquals(10L, bill.getLong("submitor"));
        assertNotNull(bill.getDate("submittime"));
        List<DynamicObject> signs = records("sign");
        assertEquals(1, signs.size());
        assertEquals(1L, signs.get(0).getLong("billid"));
        assertEquals(50L, signs.get(0).getLong("disclaimer"));
        assertEquals(10L, signs.get(0).getLong("creater"));
    }

    @Test
    public void submitWithoutConfirmationIsCancelledSilently() {
        OperationResult result = run(BILL, "submit", DisclaimerRecordOp.class, option("disclaimer", "50"), 1L);

        assertFalse(result.isSuccess());
        // The failed result shows no message, so the user sees no sign of the cancellation.
        assertFalse(result.isShowMessage());
        assertEquals("A", stored(1L).getString("billstatus"));
        assertTrue(records("sign").isEmpty());
    }

    @Test
    public void auditByAUserWhoKnowsTheDisclaimerRecordsKnowing() {
        OperationResult result = run(BILL, "audit", DisclaimerRecordOp.class, null, 2L);

        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("C", stored(2L).getString("billstatus"));
        List<DynamicObject> knows = records("know");
        // The seeded record plus the new one makes two. The new one, second in store order,
        // carries the signing time of the seeded record rather than the audit time.
        assertEquals(2, knows.size());
        assertEquals("2026-01-01 08:00:00", String.format("%tF %<tT", knows.get(1).getDate("signtime")));

        // User 11 has no know record on bill 2, so the same audit fails.
        RequestContext.get().setCurrUserId(11L);
        assertFalse(run(BILL, "audit", DisclaimerRecordOp.class, null, 2L).isSuccess());
    }

    @Test
    public void confirmedOperationWithoutDisclaimerIdFails() {
        OperationResult result = run(BILL, "submit", DisclaimerRecordOp.class, option("isDoneConfirm", "true"), 1L);

        assertFalse(result.isSuccess());
        assertEquals("单据不支持调度或流程操作，请通过单据详情页面进行操作。", result.getMessage());
    }

    @Test
    public void workflowAddsNoRecordWhenOneIsThere() {
        // With option WF set, the audit succeeds but adds no know record, because one already
        // exists for the bill.
        assertTrue(run(BILL, "audit", DisclaimerRecordOp.class, option("WF", "1"), 2L).isSuccess());
        assertEquals(1, records("know").size());
    }
}
