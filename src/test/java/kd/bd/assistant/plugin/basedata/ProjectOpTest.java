/*
 * Exercises the submit, audit and delete side effects of ProjectOp on a seeded bd_project tree. In
 * that tree, project 1 is the parent of 2 and 3, and project 4 is the parent of 5. Every run goes
 * through the local helper, which fails the test as soon as an operation fails, so the tests only
 * inspect stored rows.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bd.assistant.OperationTestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class ProjectOpTest extends OperationTestBase {

    @Before
    public void seedProjects() {
        seed("{'bos_org':[{'id':100},{'id':101}],'bd_project':["
                + "{'id':1,'name':'P1','status':'C','isleaf':false,'issys':false,'createorg':{'id':100}},"
                + "{'id':2,'name':'P1-1','status':'A','isleaf':true,'issys':false,'createorg':{'id':100},'parent':{'id':1}},"
                + "{'id':3,'name':'P1-2','status':'A','isleaf':true,'issys':false,'createorg':{'id':100},'parent':{'id':1}},"
                + "{'id':4,'name':'P2','status':'C','isleaf':true,'issys':false,'createorg':{'id':100}},"
                + "{'id':5,'name':'P2-1','status':'B','isleaf':true,'issys':false,'createorg':{'id':101},'department':{'id':100},'parent':{'id':4}}]}");
    }

    /**
     * Narrows the inherited run to bd_project and ProjectOp and fails the test at once on an
     * unsuccessful result. The tests below therefore assert only stored side effects.
     */
    private static OperationResult run(String opKey, Object... pks) {
        OperationResult result = run("bd_project", opKey, ProjectOp.class, null, pks);
        assertTrue(result.getMessage(), result.isSuccess());
        return result;
    }

    @Test
    public void submitFillsEmptyOrgsFromTheCreatingOrg() {
        // Row 2 has no department, while row 5 is created by org 101 but already has department
        // 100.
        run("submit", 2L, 5L);

        DynamicObject filled = stored(2L);
        // Both empty orgs of row 2 come from its createorg 100, and its status moves from A to B.
        assertEquals(100L, filled.getLong("pmascreateorg"));
        assertEquals(100L, filled.getLong("department"));
        assertEquals("B", filled.getString("status"));
        // For row 5, pmascreateorg follows its own createorg 101 and its existing department 100
        // is kept.
        assertEquals(101L, stored(5L).getLong("pmascreateorg"));
        assertEquals(100L, stored(5L).getLong("department"));
    }

    @Test
    public void auditOfAChildMakesItsParentNonLeaf() {
        // Project 4 was seeded as a leaf even though 5 names it as parent.
        run("audit", 5L);

        assertFalse(stored(4L).getBoolean("isleaf"));
    }

    @Test
    public void parentBecomesLeafOnlyWhenAllItsChildrenAreDeleted() {
        // Project 1 still has child 3, so it stays non-leaf.
        run("delete", 2L);
        assertFalse(stored(1L).getBoolean("isleaf"));

        run("delete", 3L);
        // With both children gone, project 1 becomes a leaf.
        assertTrue(stored(1L).getBoolean("isleaf"));
    }
}
