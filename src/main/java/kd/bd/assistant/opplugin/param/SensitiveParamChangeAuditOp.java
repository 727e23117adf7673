/*
 * Writes approved sensitive-parameter changes into application parameters during the audit
 * transaction. For each bill, it resolves the app id and org view type from the parameter code
 * through TmcParameterHelper. It then builds a value map for each entry by switching on that code
 * and saves it with SystemParamServiceHelper for the entry's organization. A failed save throws
 * and stops the operation.
 */
package kd.bd.assistant.opplugin.param;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.assistant.plugin.helper.TmcParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamOperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 敏感参数变更审核保存
 */
public class SensitiveParamChangeAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are the ones read by beginOperationTransaction and its switch.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("changeparam");
        fieldKeys.add("entry");
        fieldKeys.add("entry.changeorg");
        fieldKeys.add("entry.beforeprop");
        fieldKeys.add("entry.afterprop");
        fieldKeys.add("entry.custommin");
        fieldKeys.add("entry.afterpropmul");
        fieldKeys.add("entry.afterpropbox");
    }

    /**
     * 执行审核即更新数据到参数设置中
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities){
            String changeParam = dataEntity.getString("changeparam");
            String appId = TmcParameterHelper.getAppId(changeParam);
            String viewType = TmcParameterHelper.getOrgViewType(changeParam);
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys){
                // Each entry targets one organization, so the parameter is saved once per entry
                // rather than once per bill.
                Long orgId = entry.getDynamicObject("changeorg").getLong("id");
                // Each entry saves only its own values, so a custom interval of one entry is not
                // sent again with the save of another.
                Map<String, Object> paramMap = new HashMap<>(6);
                //按变更参数的编码取变更后的值
                switch (changeParam){
                    // Example: afterprop "custom" with custommin 15 saves {bei003: "custom",
                    // bei009: 15}, and any other afterprop saves only bei003.
                    case "bei003":
                        String afterProp = entry.getString("afterprop");
                        paramMap.put(changeParam,afterProp);
                        //选择自定义时同时存入自定义间隔
                        if ("custom".equals(afterProp)){
                            paramMap.put("bei009",entry.getInt("custommin"));
                        }
                        break;
                    case "bei014":
                        //为空时给默认空串
                        String afterPropMul = entry.getString("afterpropmul") == null ? "" : entry.getString("afterpropmul");
                        paramMap.put(changeParam,afterPropMul);
                        break;
                    case "landapproval":
                        // The check-box value is saved exactly as read, null included.
                        paramMap.put(changeParam,entry.getString("afterpropbox"));
                        break;
                }
                // The save is scoped to the app, the view type and the organization of this entry.
                AppParam appParam = new AppParam(null, appId, viewType, orgId, 0L, 0L);
                ParamOperationResult paramOperationResult = SystemParamServiceHelper.saveAppParameter(appParam, paramMap);
                // The result's message becomes the error text; entries and bills after the failing
                // one in the loop are not saved.
                if (!paramOperationResult.isSuccess()){
                    throw new KDBizException(paramOperationResult.getMesseage());
                }
            }
        }
    }
}
