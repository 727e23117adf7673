/*
 * Checks that unsubmitting a bill in status B clears its submitter and submit time and returns its
 * status to A, while its disclaimer reference stays.
 */
package kd.bd.assistant.opplugin.disclaimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bd.assistant.OperationTestBase;
import kd.bos.dataentity.entity.DynamicObject;

public class DisclaimerReverseOpTest extends OperationTestBase {

    @Test
    public void unsubmitClearsSubmitterAndSubmitTime() {
        seed("{'bd_bill':[{'id':1,'billstatus':'B','submitor':10,'submittime':'2026-12-01 10:00:00','disclaimer':5}]}");

        assertTrue(run("bd_bill", "unsubmit", DisclaimerReverseOp.class, null, 1L).isSuccess());

        DynamicObject bill = stored(1L);
        assertNull(bill.get("submitor"));
        assertNull(bill.get("submittime"));
        assertEquals("A", bill.getString("billstatus"));
        // The disclaimer reference is left as seeded, 5.
        assertEquals(5L, bill.getLong("disclaimer"));
    }
}
