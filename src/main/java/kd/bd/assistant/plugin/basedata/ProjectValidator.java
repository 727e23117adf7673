/*
 * Validates bd_project operations according to the operation key. Submit is blocked for non-preset
 * projects that belong to a cloud other than SYS or BAMP, unless the basedata application
 * parameter enableupdatenotsys is true. Unaudit is blocked when the stored refcheck equals 1 or
 * when any stored project names the entity as its parent. Delete is blocked when the platform
 * reports a reference to the project. The public helpers at the end resolve the application id and
 * the organization, then read the parameter from cache.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ProjectValidator extends AbstractValidator {

    /**
     * Operation keys other than submit, unaudit and delete get no checks.
     */
    public void validate() {
        String operateKey = this.getOperateKey();
        switch (operateKey) {
        case "submit":
            validateSubmit();
            break;
        case "unaudit":
            validateUnAudit();
            break;
        case "delete":
            validateReference();
            break;
        default:
            break;
        }
    }

    /**
     * 提交校验
     **/
    public void validateSubmit() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Long orgId = RequestContext.get().getOrgId();
        AppParam appParam = new AppParam();
        appParam.setAppId("basedata");
        appParam.setOrgId(orgId);
        appParam.setViewType("15");
        appParam.setActBookId(9999L);
        // The parameter is read as a Boolean, and a missing value counts as false, which turns the
        // cloud check on.
        Object enableUpdateNotSys = this.getAppParameter("enableupdatenotsys", "basedata");
        boolean canUpdateNotSys = enableUpdateNotSys != null && (Boolean)enableUpdateNotSys;
        if (!canUpdateNotSys) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject systemTypeBase = (DynamicObject)dataEntity.getValue("systemtypebase");
                boolean isSys = (Boolean)dataEntity.getValue("issys");
                if (!isSys && systemTypeBase != null) {
                    String number = systemTypeBase.getString("number");
                    // The comparison ignores case, so "sys" or "Bamp" pass, while any other
                    // non-empty number, such as "fi", produces an error. A project with no number,
                    // or with issys set, is never flagged.
                    if (StringUtils.isNotEmpty(number) && !StringUtils.equalsIgnoreCase("SYS", number)
                            && !StringUtils.equalsIgnoreCase("BAMP", number)) {
                        final String formatText = String.format(
                                ResManager.loadKDString("参数设置不允许修改非基础服务云、系统服务云创建的%s。", "ProjectValidator_0", "bd-assistant-opplugin"),
                                dataEntity.getValue("name"));
                        addErrorMessage(dataEntity, formatText);
                    }
                }
            }
        }
    }

    /**
     * 反审核校验
     */
    public void validateUnAudit() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Object> pkList = new ArrayList<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            pkList.add(obj.getPkValue());
        }
        // Reloads the stored projects by primary key to reach refcheck and systemtype, which the
        // operation does not request.
        DynamicObject[] bdProjects = BusinessDataServiceHelper.load(pkList.toArray(), EntityMetadataCache.getDataEntityType("bd_project"));
        Map<Long, DynamicObject> bdProjectMap = new HashMap<>(16);
        for (DynamicObject bdProject : bdProjects) {
            bdProjectMap.put(bdProject.getLong("id"), bdProject);
        }
        DynamicObjectCollection clouds = BizCloudServiceHelp.getAllBizClouds();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            long id = obj.getLong("id");
            DynamicObject project = bdProjectMap.get(id);
            // 被引用
            int refCheck = project.getInt("refcheck");
            // The cloud's display name is taken from the first cloud whose number matches the
            // project's systemtype, ignoring case.
            if (refCheck == 1) {
                String cloudName = null;
                for (DynamicObject cloud : clouds) {
                    if (cloud.getString("number").equalsIgnoreCase(project.getString("systemtype"))) {
                        cloudName = cloud.getString("name");
                        break;
                    }
                }
                final String formatText = String.format(
                        ResManager.loadKDString("该项目已被“%s”引用，不允许反审核。", "ProjectValidator_2", "bd-assistant-opplugin"), cloudName);
                addErrorMessage(dataEntity, formatText);
            }
        }
        // A single query finds every stored project whose parent is in this batch. Any batch
        // entity that appears as such a parent gets an error, even if its children are also in the
        // batch.
        QFilter qFilter = new QFilter("parent", "in", pkList);
        DynamicObject[] hasParentProList = BusinessDataServiceHelper.load("bd_project", "parent,id", new QFilter[] { qFilter });
        Set<Long> parentProIdSet = new HashSet<>(16);
        for (DynamicObject project : hasParentProList) {
            DynamicObject parent = project.getDynamicObject("parent");
            if (parent != null) {
                parentProIdSet.add(parent.getLong("id"));
            }
        }
        // 是否存在子节点不能反审核
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            if (parentProIdSet.contains(obj.getLong("id"))) {
                final String formatText = String.format(ResManager.loadKDString("项目：%s，已存在子项目不能反审核。", "ProjectValidator_4", "bd-assistant-opplugin"), obj.getString("name"));
                addErrorMessage(dataEntity, formatText);
            }
        }
    }

    /**
     * 删除校验 被引用后不允许再被删除
     */
    public void validateReference() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            // The reference check runs once per entity, and each referenced project gets its own
            // error.
            boolean isReferenced = BaseDataRefrenceHelper.isRefrenced("bd_project", obj.getPkValue());
            if (isReferenced) {
                // 项目已存在引用单据不能删除。
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("项目已存在引用单据不能删除。", "ProjectValidator_3", "bd-assistant-opplugin"));
            }
        }
    }


    /**
     * 获取应用下的应用参数
     *
     * @param paramKey
     *            参数key
     * @param appNumber
     *            应用编码
     */
    public Object getAppParameter(String paramKey, String appNumber) {
        // Uses view type "15" and account book 0 for the current request's organization, and reads
        // the value through the parameter cache.
        String appId = this.getAppIdByAppNumber(appNumber);
        Long orgId = this.getOrgId();
        Long actBookId = 0L;
        AppParam appParam = new AppParam(appId, "15", orgId, actBookId);
        return this.loadAppParameter(appParam, paramKey);
    }

    /**
     * 获取当前组织
     *
     */
    public Long getOrgId() {
        return RequestContext.get().getOrgId();
    }

    /**
     * 根据应用编码获取应用ID
     * 
     */
    public String getAppIdByAppNumber(String appNumber) {
        return BizAppServiceHelp.getAppIdByAppNumber(appNumber);
    }

    /**
     * 从缓存中加载参数
     * 
     */
    public Object loadAppParameter(AppParam appParam, String paramKey) {
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey);
    }
}
