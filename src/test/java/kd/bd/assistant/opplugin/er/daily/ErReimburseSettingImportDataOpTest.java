/*
 * Drives the reimbursement setting import plug-in directly with rows built from JSON, and checks
 * the outcome through the import logger and the stored settings. The seed has companies C01 (100)
 * and C02 (102), department D01 under C01, and levels L1, L2 and disabled L9. It also has users
 * U01 and U02 in D01, and an audited setting for U02.
 */
package kd.bd.assistant.opplugin.er.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bd.assistant.OperationTestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ErReimburseSettingImportDataOpTest extends OperationTestBase {
    /**
     * JUnit creates a new instance for each test, so the plug-in and logger start fresh and
     * failures or messages never carry over.
     */
    private final ErReimburseSettingImportDataOp plugIn = new ErReimburseSettingImportDataOp();
    private final ImportLogger logger = new ImportLogger();

    @Before
    public void seedUsers() {
        seed("{'bos_org':[{'id':100,'number':'C01','iscompany':true,'enable':true},{'id':101,'number':'D01','parent':{'id':100},'enable':true},"
                + "{'id':102,'number':'C02','iscompany':true,'enable':true}],"
                + "'er_reimburselevel':[{'id':200,'number':'L1','enable':true,'createorg':{'id':100},'ctrlstrategy':'7'},"
                + "{'id':201,'number':'L2','enable':true,'createorg':{'id':102},'ctrlstrategy':'5'},"
                + "{'id':202,'number':'L9','enable':false,'createorg':{'id':100},'ctrlstrategy':'7'}],"
                + "'bos_user':[{'id':10,'number':'U01','entryentity':[{'dpt':{'id':101}}]},{'id':11,'number':'U02','entryentity':[{'dpt':{'id':101}}]}],"
                + "'er_reimbursesetting':[{'id':11,'number':'U02','auditstatus':'C','reimburselevel':null,'reimlevelentry':[]}]}");
    }

    private static String row(String user, String company, String level) {
        // Builds one import row: a user number with a single level entry naming the company and
        // level by number.
        return "{'number':'" + user + "','reimlevelentry':[{'company':{'number':'" + company + "'},'entryreimburselevel':{'number':'" + level + "'}}]}";
    }

    private static DynamicObject setting(Object userId) {
        return BusinessDataServiceHelper.loadSingle(userId, "er_reimbursesetting");
    }

    private ApiResult importRows(String importType, String... rows) {
        // The import type comes from the context's importtype option, so the context must be set
        // before importData runs.
        plugIn.setContext(new ImportContext("er_reimbursesetting", Collections.singletonMap("importtype", importType)));
        List<ImportBillData> billDatas = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            // Row indexes start at 1, matching the keys under which the logger reports failures
            // and messages.
            billDatas.add(new ImportBillData(JSON.parseObject(rows[i]), i + 1));
        }
        return plugIn.importData(billDatas, logger);
    }

    @Test
    public void overrideImportStoresTheUsersLevelForTheCompany() {
        assertTrue(importRows("override", row("U01", "C01", "L1")).getSuccess());

        DynamicObjectCollection levels = setting(10L).getDynamicObjectCollection("reimlevelentry");
        assertEquals(1, levels.size());
        // Company and level numbers were resolved to IDs: C01 to 100 and L1 to 200.
        assertEquals(100L, levels.get(0).getLong("company"));
        assertEquals(200L, levels.get(0).getLong("entryreimburselevel"));
    }

    @Test
    public void newImportFailsEveryRow() {
        importRows("new", row("U01", "C01", "L1"), row("U02", "C01", "L1"));

        assertEquals(list(1, 2), new ArrayList<>(logger.getFailed()));
        // Messages are keyed by row index; row 2 gets the refusal as well.
        assertEquals("不支持“新增”导入，请选择“覆盖”或“覆盖新增”。", logger.getMessages().get(2));
        // No setting was created for U01.
        assertEquals(null, setting(10L));
    }

    @Test
    public void eachInvalidRowFailsWithItsReason() {
        // Five rows, each failing for its own reason: an unknown company, a disabled level, an
        // unknown user, an audited setting, and a company outside U01's department chain.
        importRows("overridenew", row("U01", "C99", "L1"), row("U01", "C01", "L9"), row("U99", "C01", "L1"),
                row("U02", "C01", "L1"), row("U01", "C02", "L2"));

        Map<Integer, String> messages = logger.getMessages();
        assertEquals("“C99”公司不存在，请修改。", messages.get(1));
        assertEquals("报销级别“L9”不存在，请重新选择。", messages.get(2));
        assertEquals("编码为U99的员工不存在，请修改。", messages.get(3));
        assertEquals("人员（U02）的报销级别设置已审核，不允许更新。", messages.get(4));
        assertEquals("员工岗位不存在该公司（U01），不允许更新。", messages.get(5));
        assertEquals(5, logger.getFailed().size());
        // With every row failed, nothing is saved for U01.
        assertEquals(null, setting(10L));
    }

    @Test
    public void overrideChoicesLeaveOutTheLevel() {
        // An empty option map is enough to read the override choices.
        plugIn.setContext(new ImportContext("er_reimbursesetting", Collections.emptyMap()));
        List<String> fields = new ArrayList<>();
        for (ComboItem item : plugIn.getOverrideFieldsConfig()) {
            fields.add(item.getValue());
        }
        assertTrue(fields.contains("auditstatus"));
        assertFalse(fields.contains("reimburselevel"));
    }
}
