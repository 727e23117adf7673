/*
 * Imports per-user reimbursement level settings in batches. Each row names a user number and a
 * list of company and reimbursement level pairs. beforeSave runs beforeImportData on every row and
 * drops rows that fail; the check resolves companies through orgMap and levels through levelMap,
 * using "company#level" keys such as "C01#L2". After a successful save, each row's entries are
 * rebuilt by getDynamicObjects and passed to ErReimburseSettingUtil.updateRelation. orgMap is
 * cleared for each checked row, while levelMap keeps its entries for the life of the plugin
 * instance.
 */
package kd.bd.assistant.opplugin.er.daily;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.er.util.ErReimburseSettingUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 人员报销级别导入插件
 * 
 */
public class ErReimburseSettingImportDataOp extends BatchImportPlugin {

    private Log log = LogFactory.getLog(ErReimburseSettingImportDataOp.class);

    /**
     * 报销级别对应dynamicobject缓存
     * key-公司#报销级别number
     * value-报销级别dynamicObject
     */
    private Map<String, Object> levelMap = new HashMap<>(8);



    /**
     * 记录imp涉及到的company对应的dynamicobject以供后续步骤使用
     * key-公司number
     * value-公司dynamicobject
     */
    private Map<String, Object> orgMap = new HashMap<>(8);

    /**
     * 从可覆盖字段中去除报销级别，以excel中number为准
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> overrideFieldsConfig = super.getOverrideFieldsConfig();
        // An Iterator is used so that the entry can be removed while looping without a
        // ConcurrentModificationException.
        Iterator<ComboItem> iterator = overrideFieldsConfig.iterator();
        while(iterator.hasNext()){
            ComboItem comboItem = iterator.next();
            if("reimburselevel".equals(comboItem.getValue())){
                iterator.remove();
                break;
            }
        }
        return overrideFieldsConfig;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // Removing a row from billdatas drops it from the list that the import goes on to save;
        // the failure logged in beforeImportData is its only trace.
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while(iterator.hasNext()){
            ImportBillData data = iterator.next();
            boolean beforeImportData = beforeImportData(data,ctx.getOption(),logger);
            if(!beforeImportData)
                iterator.remove();
        }
    }

    /**
     * 导入前校验：不支持新增导入，
     * 校验公司、报销级别、人员是否存在，以及导入的公司是否属于人员所在公司
     * @param importData 导入数据
     * @param option 导入选项
     * @param importlogs 导入日志
     * @return 校验是否通过
     */
    private boolean beforeImportData(ImportBillData importData, Map<String, Object> option, ImportLogger importlogs) {
        JSONObject data = importData.getData();
        // 不支持新增
        String importType = (String)option.get("importtype");
        // Only the "new" import type is refused; any other type, or none, continues.
        if(importType!=null && "new".equals(importType)){
            log.info(String.format("导入的数据不支持新增操作:%s",data));
            importlogs.log(importData.getStartIndex(), ResManager.loadKDString("不支持“新增”导入，请选择“覆盖”或“覆盖新增”。", "ErReimburseSettingImportDataOp_0", "bd-assistant-opplugin", new Object[0]))
                    .fail();
            return false;
        }
        JSONArray reimburseentry = (JSONArray)data.get("reimlevelentry");
        // orgMap is reset for each row, so afterwards it holds only the companies named in that
        // row, which are the companies compared against the user's posts below.
        if(orgMap.size()!=0){
            orgMap.clear();
        }
        for(int i=0;i<reimburseentry.size();i++) {
            // Entries without a level are skipped, so their company is neither resolved, added to
            // orgMap nor checked against the user's posts.
            Map<String,String> reimburseLevel = (Map<String,String>)reimburseentry.getJSONObject(i).get("entryreimburselevel");
            if(reimburseLevel!=null){
                String reimburseLevelNumber =  reimburseLevel.get("number");
                String companyNumber = reimburseentry.getJSONObject(i).getJSONObject("company").getString("number");
                DynamicObject company = (DynamicObject) getOrgByNum(companyNumber);
                Object level = levelMap.get(companyNumber+"#"+reimburseLevelNumber);
                // A levelMap hit skips both the company check and the database query, so a pair is
                // only validated the first time it is seen.
                if(level==null){
                    if(company==null){
                        importlogs.log(importData.getStartIndex(),String.format(ResManager.loadKDString("“%s”公司不存在，请修改。", "ErReimburseSettingImportDataOp_5", "bd-assistant-opplugin", new Object[0]),companyNumber)).fail();
                        return false;
                    }
                    // Limits the level search to the base data the company can use; the extra
                    // filter requires the number to match and the level to be enabled.
                    QFilter er_reimburselevelFilter = BaseDataServiceHelper.getBaseDataFilter("er_reimburselevel",(Long)company.getPkValue());
                    DynamicObject remburseLevel = BusinessDataServiceHelper.loadSingle("er_reimburselevel",
                            "number",
                            new QFilter[]{er_reimburselevelFilter,
                                    QFilter.of("number=? and enable='1'",reimburseLevelNumber)});
                    if(remburseLevel==null){
                        log.info(String.format("报销级别 %s 不存在，请修正对应的报销级别",reimburseLevelNumber));
                        importlogs.log(importData.getStartIndex(),String.format(ResManager.loadKDString("报销级别“%s”不存在，请重新选择。", "ErReimburseSettingImportDataOp_1", "bd-assistant-opplugin", new Object[0]),reimburseLevelNumber)).fail();
                        return false;
                    }
                    levelMap.put(companyNumber+"#"+reimburseLevelNumber,remburseLevel);
                }

            }
        }
        Object number = data.get("number");
        // A row without number is dropped with only a server log line and no import-log entry.
        if(!data.containsKey("number")){
            log.info(data + "，这条记录excel没有包含number, number是必录的！！！");
            return false;
        }
        // Users are matched by number: no match fails the row with an import-log entry, one match
        // continues, and more than one drops the row with only a server log line.
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,entryentity,entryentity.dpt", new QFilter[]{
                QFilter.of("number=?", number)});
        if(users == null || users.length < 1){
            importlogs.log(importData.getStartIndex(),String.format(ResManager.loadKDString("编码为%s的员工不存在，请修改。", "ErReimburseSettingImportDataOp_2", "bd-assistant-opplugin", new Object[0]),number)).fail();
            return false;
        }
        if(users.length == 1){
            // The user id is stored in the row, where save later reads it back. The existing
            // setting is looked up with that same id as its key.
            data.put("id",users[0].getPkValue());
            DynamicObject reimburseLevelSetting = BusinessDataServiceHelper.loadSingleFromCache(users[0].getPkValue(),"er_reimbursesetting", "auditstatus");
            if (reimburseLevelSetting != null) {
                String auditstatus = reimburseLevelSetting.getString("auditstatus");
                // A setting whose auditstatus is C is rejected as already audited; any other
                // status, or no setting at all, lets the row continue.
                if(auditstatus != null && StringUtils.equals("C",auditstatus)){
                    importlogs.log(importData.getStartIndex(),String.format(ResManager.loadKDString("人员（%s）的报销级别设置已审核，不允许更新。", "ErReimburseSettingImportDataOp_3", "bd-assistant-opplugin", new Object[0]),number)).fail();
                    return false;
                }
            }
            // Maps each post's department to its company id, using 0 when no id is returned; e.g.
            // posts in two departments of company 100 give {100}.
            Set<Object> dptOfUser = // 查询人员的公司组织id集合
                    users[0].getDynamicObjectCollection("entryentity").
                            stream().map(e -> e.getDynamicObject("dpt").getPkValue()).
                            collect(Collectors.toSet())
                            .stream().map(e -> OrgUnitServiceHelper.getCompanyfromOrg(e)
                                    .getOrDefault("id",0L)).
                            collect(Collectors.toSet());
            Set<Object> importDptOfUser = orgMap.values().stream().map(e -> ((DynamicObject)e).getPkValue()).collect(Collectors.toSet());
            // Anything left after this is an imported company in which the user has no post; e.g.
            // imported {100, 200} against the user's {100} leaves {200} and fails the row.
            importDptOfUser.removeIf(dptOfUser::contains); // 如果导入的公司在dptOfUser则为匹配
            if(importDptOfUser.size()!=0){
                importlogs.log(importData.getStartIndex(),String.format(ResManager.loadKDString("员工岗位不存在该公司（%s），不允许更新。", "ErReimburseSettingImportDataOp_4", "bd-assistant-opplugin", new Object[0]),number)).fail();
                return false;
            }
            return true;
        }
        log.info(String.format("t_sec_user表中查询到number=%s的用户大于一条，不符合要求，理论一个工号只属于一个用户",number));
        return false;
    }


    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ApiResult result = super.save(rowdatas, logger);
        // Syncing runs only when the batch save succeeded, and each remaining row is processed in
        // order.
        if(result.getSuccess()){
            // 同步人员的公司组织对应的报销级别信息到我的报销设置
            Iterator<ImportBillData> ite = rowdatas.iterator();
            while(ite.hasNext()){
                ImportBillData importBillData = ite.next();
                JSONObject data = importBillData.getData();
                Long userId = (Long)data.get("id");
                DynamicObjectCollection reimlevelentry = getDynamicObjects(data, userId);
                ErReimburseSettingUtil.updateRelation(userId, reimlevelentry);
            }
        }
        return result;
    }

    /**
     * 将新增的报销级别信息设置到我的报销设置中
     * @param data 新增报销级别信息
     * @param userId 用户id
     * @return 结果
     */
    private DynamicObjectCollection getDynamicObjects(JSONObject data, Long userId) {
        JSONArray reimlevelentryJSON = (JSONArray)data.get("reimlevelentry");
        // The user's setting is loaded by user id, and its existing entry collection is extended
        // in place, so the result holds the old entries plus the imported ones.
        DynamicObject reimbursesetting = BusinessDataServiceHelper.loadSingleFromCache(userId, "er_reimbursesetting", "reimlevelentry.company,reimlevelentry.entryreimburselevel");
        DynamicObjectCollection reimlevelentry = reimbursesetting.getDynamicObjectCollection("reimlevelentry");
        DynamicObjectType type = reimlevelentry.getDynamicObjectType();
        for(int i=0;i<reimlevelentryJSON.size();i++){
            JSONObject entryJSON = reimlevelentryJSON.getJSONObject(i);
            Object orgByNum = getOrgByNum(entryJSON.getJSONObject("company").getString("number"));
            // A company number that does not resolve ends the loop, so entries after it are not
            // added.
            if(orgByNum== null) break;
            DynamicObject entry = (DynamicObject) type.createInstance();
            entry.set("company",orgByNum);
            JSONObject entryReimburseLevel = entryJSON.getJSONObject("entryreimburselevel");
            if(entryReimburseLevel!=null){
                String reimburseLevelNumber =  entryReimburseLevel.getString("number");
                // The level is read from levelMap with a key built from the company's number, the
                // same key form used in beforeImportData.
                entry.set("entryreimburselevel",levelMap.get(((DynamicObject) orgByNum).get("number")+"#"+reimburseLevelNumber));
                reimlevelentry.add(entry);
            }
        }
        return reimlevelentry;
    }
    private Object getOrgByNum(String orgnum){
        // Checks orgMap first and otherwise loads an enabled bos_org by number, storing the result
        // under that number. During save, orgMap holds only the last checked row's companies, so
        // other companies are loaded again here.
        Object org = orgMap.get(orgnum);
        if(org==null){
            org = BusinessDataServiceHelper.loadSingleFromCache(
                    "bos_org",
                    "id,number",
                    new QFilter[]{new QFilter("number", "=", orgnum),
                            new QFilter("enable", "=", true)});
            orgMap.put(orgnum,org);
        }
        return org;
    }


}
