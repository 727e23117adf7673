/*
 * Checks the messages ProjectOp's validation gives on submit, unaudit and delete of bd_project
 * rows. The shared fixture holds P1, which belongs to cloud 300 with refcheck 1, and P2 with
 * refcheck 0 and its child P2-1 (id 3). It also holds contract 90, whose entry refers to project
 * 3. Each test seeds the fixture together with one bos_sysparameter row whose enableupdatenotsys
 * switch the test chooses.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bd.assistant.OperationTestBase;
import kd.bos.entity.operate.result.OperationResult;

public class ProjectValidatorTest extends OperationTestBase {
    private static final String PROJECTS = "'bos_org':[{'id':100}],'bos_devportal_bizapp':[{'id':'bd01','number':'basedata'}],"
            + "'bos_devportal_bizcloud':[{'id':300,'number':'scm','name':'供应链云'}],'bd_project':["
            + "{'id':1,'name':'P1','status':'C','issys':false,'systemtype':'SCM','refcheck':1,'systemtypebase':{'id':300}},"
            + "{'id':2,'name':'P2','status':'C','issys':false,'refcheck':0},"
            + "{'id':3,'name':'P2-1','status':'A','issys':false,'parent':{'id':2}}],"
            + "'bd_contract':[{'id':90,'entry':[{'project':{'id':3}}]}]";

    /**
     * Unlike ProjectOpTest's helper, this one does not assert success, because these tests expect
     * failures.
     */
    private static OperationResult run(String opKey, Object pk) {
        return run("bd_project", opKey, ProjectOp.class, null, pk);
    }

    private static void seed(boolean enableUpdateNotSys) {
        // The parameter row is keyed by app bd01, view type 15, org 100 and account book 0; only
        // the switch varies.
        seed("{" + PROJECTS + ",'bos_sysparameter':[{'id':400,'appid':'bd01','viewtype':'15','org':{'id':100},'actbookid':0,"
                + "'enableupdatenotsys':" + enableUpdateNotSys + "}]}");
    }

    @Test
    public void projectOfAnotherCloudIsSubmittedOnlyWhenTheParameterAllows() {
        seed(false);
        // With the switch off, a submit of P1, which belongs to another cloud, is refused and P1
        // keeps status C.
        assertEquals(list("参数设置不允许修改非基础服务云、系统服务云创建的P1。"), messages(run("submit", 1L)));
        assertEquals("C", stored(1L).getString("status"));

        // Seeding again with the switch on lets the same submit pass.
        seed(true);
        assertTrue(run("submit", 1L).isSuccess());
    }

    @Test
    public void unauditFailsForReferencedProjectsAndProjectsWithChildren() {
        seed(false);
        // P1 fails as referenced by the cloud whose name is in the fixture; P2 fails because child
        // 3 exists, and it stays audited.
        assertEquals(list("该项目已被“供应链云”引用，不允许反审核。"), messages(run("unaudit", 1L)));
        assertEquals(list("项目：P2，已存在子项目不能反审核。"), messages(run("unaudit", 2L)));
        assertEquals("C", stored(2L).getString("status"));
    }

    @Test
    public void deleteOfAReferencedProjectFails() {
        seed(false);
        // Project 3 is used on the entry of contract 90, so the delete fails and the row remains.
        assertEquals(list("项目已存在引用单据不能删除。"), messages(run("delete", 3L)));
        assertNotNull(stored(3L));
    }
}
