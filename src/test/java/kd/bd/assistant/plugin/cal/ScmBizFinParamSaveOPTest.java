/*
 * Checks the save validation of bd_scmbizfin_param, whose entry gives each org an estimate book
 * mode. The fixture enables the inter-system call configs KC0001 and KC0005. It also links orgs
 * 100 and 101 to account book 900 under one o_app value. Most tests build an unsaved row through
 * save and run ScmBizFinParamSaveOP on it, then read the messages and the stored parameter rows.
 */
package kd.bd.assistant.plugin.cal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bd.assistant.OperationTestBase;
import kd.bos.entity.operate.result.OperationResult;

public class ScmBizFinParamSaveOPTest extends OperationTestBase {

    @Before
    public void seedBooks() {
        // Both orgs fall in the same account book, so a mode mismatch between them is a mismatch
        // within one book.
        seed("{'sbs_intersystemcallconf':[{'id':1,'number':'KC0001','enable':true},{'id':2,'number':'KC0005','enable':true}],"
                + "'bos_org':[{'id':100,'name':'组织A'},{'id':101,'name':'组织B'}],"
                + "'gl_accountbook':[{'id':900,'name':'账簿一','enable':true,'o_entry':["
                + "{'o_relateorg':{'id':100},'o_app':'83bfebc8000002ac'},{'o_relateorg':{'id':101},'o_app':'83bfebc8000002ac'}]}]}");
    }

    private static OperationResult save(String modeA, String modeB) {
        // Builds an unsaved parameter row whose entry gives org 100 modeA and org 101 modeB, then
        // saves it with no option.
        return run("bd_scmbizfin_param", "save", ScmBizFinParamSaveOP.class, null, newRow("bd_scmbizfin_param",
                "{'entry':[{'org':{'id':100},'estimatebookmode':'" + modeA + "'},{'org':{'id':101},'estimatebookmode':'" + modeB + "'}]}"));
    }

    @Test
    public void consistentModesAreSaved() {
        // Equal modes within one book pass, and exactly one parameter row is stored.
        assertTrue(save("A", "A").isSuccess());
        assertEquals(1, stored("bd_scmbizfin_param").size());
    }

    @Test
    public void bothLinkageParametersMustBeEnabled() {
        // The only seeded row with id 2 is call config KC0005; switching it off must stop the
        // save.
        stored(2L).set("enable", false);

        assertEquals(list("库存与核算联用参数、库存与应收应付联用参数必须都启用时，才允许设置供应链业财参数。"), messages(save("A", "A")));
    }

    @Test
    public void sameOrgTwiceFails() {
        // Org 100 appears twice with the same mode and is rejected as a duplicate, named by its
        // org name.
        OperationResult result = run("bd_scmbizfin_param", "save", ScmBizFinParamSaveOP.class, null, newRow("bd_scmbizfin_param",
                "{'entry':[{'org':{'id':100},'estimatebookmode':'A'},{'org':{'id':100},'estimatebookmode':'A'}]}"));

        assertEquals(list("组织“组织A”重复，同一业财参数下不允许重复配置同一组织"), messages(result));
    }

    @Test
    public void orgsOfOneBookWithDifferentModesFailNamingTheBook() {
        // Different modes for the two orgs of book 900.
        OperationResult result = save("A", "B");

        assertFalse(result.isSuccess());
        assertEquals(1, messages(result).size());
        // Only the start of the text is fixed: the rule and the book's name; the rest is not
        // checked.
        assertTrue(messages(result).get(0), messages(result).get(0).startsWith("同一会计账簿下关联组织的暂估记账模式必须一致：会计账簿“账簿一”"));
        // A failed save stores no parameter row.
        assertTrue(stored("bd_scmbizfin_param").isEmpty());
    }
}
