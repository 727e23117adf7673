/*
 * Checks that running resourcein on bd_bebank rows turns each bank branch into a bd_finorginfo
 * row: a branch that already has an institution gets it updated, and any other branch gets a new
 * one. The fixture gives two bank categories, two institution types, a country, three branches
 * (branch 3 with an empty name) and institution 400, which is already linked to branch 2. Each
 * test runs FinOrgResInOp on the given primary keys. It then reads the stored institutions and the
 * bos_log entries the run left.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bd.assistant.OperationTestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class FinOrgResInOpTest extends OperationTestBase {

    @Before
    public void seedBanks() {
        seed("{'bd_bankcate':[{'id':300,'number':'102','name':'工商银行','logo':'icbc.png'},{'id':301,'number':'999','name':'建设银行','logo':'ccb.png'}],"
                + "'bd_finorgtype':[{'id':310,'type':'0'},{'id':311,'type':'1'}],'bd_country':[{'id':320}],"
                + "'bd_bebank':[{'id':1,'number':'B1','name':'中国工商银行北京分行','union_number':'102100099996','address':'北京','country':{'id':320}},"
                + "{'id':2,'number':'B2','name':'中国建设银行上海分行','union_number':'105290000017','swift_code':'PCBCCNBJSHX'},"
                + "{'id':3,'number':'B3','name':''}],"
                + "'bd_finorginfo':[{'id':400,'name':'旧名','bebank':{'id':2},'finorgtype':{'id':310},'creator':'5','status':'A'}]}");
    }

    @Test
    public void bankAddressesCreateOrUpdateTheirFinancialInstitutions() {
        // Branch 1 has no institution yet and branch 2 already has institution 400, so one run
        // covers both the create path and the update path.
        OperationResult result = run("bd_bebank", "resourcein", FinOrgResInOp.class, null, 1L, 2L);

        assertTrue(result.getMessage(), result.isSuccess());
        List<DynamicObject> finOrgs = stored("bd_finorginfo");
        // Only one row is added: row 400 is reused for branch 2 and not duplicated.
        assertEquals(2, finOrgs.size());
        // The seeded row is read first and the new one second.
        DynamicObject updated = finOrgs.get(0);
        // The old name is overwritten with the branch name, and the SWIFT code is copied from
        // branch 2.
        assertEquals("中国建设银行上海分行", updated.getString("name"));
        assertEquals("PCBCCNBJSHX", updated.getString("swift_code"));
        // The category is filled in as 301, the creator stays 5 and the status moves from A to C.
        assertEquals(301L, updated.getLong("bank_cate"));
        assertEquals("5", updated.getString("creator"));
        assertEquals("C", updated.getString("status"));
        DynamicObject created = finOrgs.get(1);
        // The new row points back at branch 1 and takes category 300 with that category's logo.
        // Category 300's number matches the first three digits of branch 1's union number. The row
        // also gets institution type 310 (type 0) and the branch's country 320.
        assertEquals(1L, created.getLong("bebank"));
        assertEquals(300L, created.getLong("bank_cate"));
        assertEquals("icbc.png", created.getString("logo"));
        assertEquals(310L, created.getLong("finorgtype"));
        assertEquals(320L, created.getLong("country"));
        // Only the created row gets creator 10; the updated row keeps its own creator.
        assertEquals("10", created.getString("creator"));
        // The log line reports that 2 resources were imported.
        assertEquals("共2条资源引入成功。", stored("bos_log").get(0).getString("description"));
    }

    @Test
    public void bankAddressWithoutNameIsNotImported() {
        // Branch 3 is seeded with an empty name.
        OperationResult result = run("bd_bebank", "resourcein", FinOrgResInOp.class, null, 3L);

        assertFalse(result.isSuccess());
        // One message for the single rejected branch; bd_finorginfo still holds only row 400 and
        // nothing is logged.
        assertEquals(1, messages(result).size());
        assertEquals(1, stored("bd_finorginfo").size());
        assertTrue(stored("bos_log").isEmpty());
    }
}
