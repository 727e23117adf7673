/*
 * Checks the sensitive parameter change bill on save, submit and audit. An organization already in
 * an in-flight bill blocks a new change, each entry must actually change, and a custom interval
 * must exceed zero. A batch must also share one parameter and one disclaimer.
 */
package kd.bd.assistant.opplugin.param;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bd.assistant.OperationTestBase;
import kd.bos.entity.operate.result.OperationResult;

public class SensitiveParamChangeCheckOpTest extends OperationTestBase {
    private static final String BILL = "bd_sensitiveparam_change";

    @Before
    public void seedBills() {
        // Bill 1 is in flight (B) for org 100, so bill 2 on org 100 conflicts. Bill 3 leaves its
        // value unchanged, bill 4 sets a custom interval of 0, bill 5 on org 102 is valid, and
        // bills 6 and 7 link different disclaimers.
        seed("{'bos_org':[{'id':100},{'id':101},{'id':102}],'bd_sensitiveparam_change':["
                + "{'id':1,'billstatus':'B','changeparam':'bei003','entry':[{'changeorg':{'id':100}}]},"
                + "{'id':2,'billstatus':'A','changeparam':'bei003','entry':[{'changeorg':{'id':100},'beforeprop':'auto','afterprop':'manual'}]},"
                + "{'id':3,'billstatus':'A','changeparam':'bei014','entry':[{'changeorg':{'id':101},'beforeprop':'a,b','afterpropmul':'a,b'}]},"
                + "{'id':4,'billstatus':'A','changeparam':'bei003','entry':[{'changeorg':{'id':101},'beforeprop':'auto','afterprop':'custom','custommin':0}]},"
                + "{'id':5,'billstatus':'A','changeparam':'bei003','entry':[{'changeorg':{'id':102},'beforeprop':'auto','afterprop':'custom','custommin':15}]},"
                + "{'id':6,'billstatus':'B','changeparam':'bei014','disclaimer':{'id':50},'entry':[]},"
                + "{'id':7,'billstatus':'B','changeparam':'bei014','disclaimer':{'id':51},'entry':[]}],"
                + "'bd_disclaimer':[{'id':50},{'id':51}]}");
    }

    /**
     * Shortens calls by fixing the bill entity and plug-in and passing no option.
     */
    private static OperationResult run(String opKey, Object... pks) {
        return run(BILL, opKey, SensitiveParamChangeCheckOp.class, null, pks);
    }

    @Test
    public void changeOfAnOrgNotInFlightIsSubmitted() {
        OperationResult result = run("submit", 5L);

        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("B", stored(5L).getString("billstatus"));
    }

    @Test
    public void orgInFlightOnAnotherBillFailsSave() {
        OperationResult result = run("save", 2L);

        assertFalse(result.isSuccess());
        assertEquals(list("存在在途的敏感参数变更单，请先审批通过后再发起新的变更申请。"), messages(result));
    }

    @Test
    public void submitChecksTheChange() {
        // Messages number entry rows from 1.
        assertEquals(list("第1行，没有信息变化。"), messages(run("submit", 3L)));
        assertEquals(list("第1行，“自定义间隔（分钟）”需大于0。"), messages(run("submit", 4L)));
        // A failed check leaves the bill in A.
        assertEquals("A", stored(4L).getString("billstatus"));
    }

    @Test
    public void batchesMustShareParameterAndDisclaimer() {
        // Bills 3 and 5 change bei014 and bei003, so the batch fails as a whole with a single
        // message.
        OperationResult params = run("submit", 3L, 5L);
        assertFalse(params.isSuccess());
        assertEquals("不同敏感参数的变更不支持批量操作。", params.getMessage());

        OperationResult disclaimers = run("audit", 6L, 7L);
        assertFalse(disclaimers.isSuccess());
        assertEquals("审核的变更单关联了多个版本的风险告知，不支持批量操作。", disclaimers.getMessage());
        // Bill 6 stays in B, so no bill in the mixed batch is audited.
        assertEquals("B", stored(6L).getString("billstatus"));
    }
}
