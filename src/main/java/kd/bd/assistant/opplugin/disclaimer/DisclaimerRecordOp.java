/*
 * Records that the current user has signed or acknowledged a disclaimer while a bill operation
 * runs. beforeExecuteOperationTransaction decides whether the operation may go on. An audit passes
 * if the user already has a "know" record for the bill's disclaimer, and that id is remembered in
 * auditDisclaimerId. Otherwise the isDoneConfirm option must be "true", or the operation is
 * cancelled with a tagged message. beginOperationTransaction then stamps the bills and saves one
 * bd_disclaimer_record per bill in a new transaction. onReturnOperation hides the tagged cancel
 * message.
 */
package kd.bd.assistant.opplugin.disclaimer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import kd.bd.assistant.plugin.helper.EmptyUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 免责声明签署记录操作插件
 */
public class DisclaimerRecordOp extends AbstractOperationServicePlugIn {

    /**
     * Holds the disclaimer id found during an audit whose user had already acknowledged it. It is
     * set only in that audit branch, and when it is non-empty it takes priority over the
     * disclaimer option.
     */
    private String auditDisclaimerId = "";

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("disclaimer");
        fieldKeys.add("awaredisclaimer");
        fieldKeys.add("submitor");
        fieldKeys.add("submittime");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // Defaults to "false", so the confirm check below passes only when the caller passes
        // isDoneConfirm as "true".
        String isDoneConfirm = this.getOption().getVariableValue("isDoneConfirm", Boolean.FALSE.toString());

        String operationKey = e.getOperationKey();
        DynamicObject[] bills;

        // 审核时通过当前用户是否已有该免责声明的知晓记录来判断
        if ("audit".equals(operationKey)) {
            bills = e.getDataEntities();
            // Only the first bill's disclaimer is checked, and the result applies to the whole
            // batch.
            DynamicObject disclaimer = bills[0].getDynamicObject("disclaimer");
            if (EmptyUtil.isNoEmpty(disclaimer)) {
                QFilter recordFilter = new QFilter("disclaimer", "=", disclaimer.getLong("id"));
                recordFilter.and("type", "=", "know");
                recordFilter.and("creater", "=", RequestContext.get().getCurrUserId());

                boolean exists = QueryServiceHelper.exists("bd_disclaimer_record", recordFilter.toArray());
                if (exists) {
                    auditDisclaimerId = disclaimer.getString("id");
                    // Returning here skips the confirm check, so such an audit proceeds without
                    // isDoneConfirm.
                    return;
                }
            }
        }

        if (!Boolean.TRUE.toString().equals(isDoneConfirm)) {
            bills = e.getDataEntities();
            // The cancel message carries the beforeTransactionOpCancel tag plus the first bill's
            // key; onReturnOperation looks for that tag to hide the message.
            e.setCancelMessage("beforeTransactionOpCancel#" + bills[0].getPkValue());
            e.setCancel(true);
        }
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // The audit id wins; otherwise the id comes from the disclaimer option. An empty result
        // means the operation was not started with that option, so it is rejected.
        String disclaimerId = EmptyUtil.isNoEmpty(auditDisclaimerId) ? auditDisclaimerId : this.getOption().getVariables().get("disclaimer");

        if (EmptyUtil.isEmpty(disclaimerId)) {
            throw new KDBizException(ResManager.loadKDString("单据不支持调度或流程操作，请通过单据详情页面进行操作。",
                    "DisclaimerRecordValidator_0", "bd-assistant-opplugin", new Object[]{}));
        }

        String operationKey = e.getOperationKey();
        // parseLong throws NumberFormatException if the option holds text that is not a number.
        Long disclaimerIdLong = Long.parseLong(disclaimerId);

        // 工作流操作，避免工作流保存重复数据
        boolean isWorkFlow = this.getOption().getVariables().containsKey("WF") || this.getOption().getVariables().containsKey("wf");
        if (isWorkFlow) {
            QFilter recordFilter = new QFilter("disclaimer", "=", disclaimerIdLong);
            recordFilter.and("type", "=", "know");
            recordFilter.and("creater", "=", RequestContext.get().getCurrUserId());
            recordFilter.and("billid", "=", e.getDataEntities()[0].getLong("id"));

            boolean exists = QueryServiceHelper.exists("bd_disclaimer_record", recordFilter.toArray());
            if (exists) {
                return;
            }
        }

        // The submit operation produces a "sign" record; every other operation key produces a
        // "know" record.
        String type = "submit".equals(operationKey) ? "sign" : "know";

        List<DynamicObject> disclaimerRecords = new ArrayList<>(16);

        String billEntity = e.getDataEntities()[0].getDataEntityType().getName();
        QFilter filter = new QFilter("billentity.number", "=", billEntity);
        filter.and("type", "=", type);
        filter.and("disclaimer", "=", disclaimerIdLong);
        filter.and("creater", "=", RequestContext.get().getCurrUserId());

        // Loads the user's earlier records of the same bill entity, type and disclaimer; for
        // "know", the first one serves as a template.
        DynamicObject[] records = BusinessDataServiceHelper.load("bd_disclaimer_record",
                "disclaimer,billid,billentity,type,creater,signtime,createtime", filter.toArray());

        for (DynamicObject dataEntity : e.getDataEntities()) {
            dataEntity.set("disclaimer", disclaimerIdLong);
            dataEntity.set("awaredisclaimer", "1");

            if ("submit".equals(operationKey)) {
                dataEntity.set("submitor", RequestContext.get().getCurrUserId());
                dataEntity.set("submittime", getCurrentTime());
            }

            DynamicObject disclaimerRecord = BusinessDataServiceHelper.newDynamicObject("bd_disclaimer_record");

            // 如果存在已知晓记录，那么克隆新的行记录
            if ("know".equals(type) && EmptyUtil.isNoEmpty(records)) {
                disclaimerRecord = clone(records[0]);
            }

            disclaimerRecord.set("disclaimer", disclaimerIdLong);
            disclaimerRecord.set("billid", dataEntity.getLong("id"));
            disclaimerRecord.set("billentity", billEntity);
            disclaimerRecord.set("type", type);

            // 签署时间为空时，才记录签署时间和签署人
            if (EmptyUtil.isEmpty(disclaimerRecord.getDate("signtime"))) {
                disclaimerRecord.set("signtime", getCurrentTime());
                disclaimerRecord.set("creater", RequestContext.get().getCurrUserId());
            }

            disclaimerRecord.set("createtime", getCurrentTime());
            disclaimerRecords.add(disclaimerRecord);
        }

        if (EmptyUtil.isNoEmpty(disclaimerRecords)) {
            // Records are saved inside a TX.requiresNew handle, which is separate from the
            // operation's own transaction.
            try (TXHandle tx = TX.requiresNew()) {
                SaveServiceHelper.save(disclaimerRecords.toArray(new DynamicObject[0]));
            }
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        String message = e.getOperationResult().getMessage();
        // Hides only messages that carry the tag set in beforeExecuteOperationTransaction; other
        // messages still show.
        if (EmptyUtil.isNoEmpty(message) && message.contains("beforeTransactionOpCancel")) {
            e.getOperationResult().setShowMessage(false);
        }
    }

    private DynamicObject clone(DynamicObject info) {
        return (DynamicObject) OrmUtils.clone(info, info.getDataEntityType(), true, true);
    }

    private Timestamp getCurrentTime() {
        return new Timestamp(System.currentTimeMillis());
    }

}
