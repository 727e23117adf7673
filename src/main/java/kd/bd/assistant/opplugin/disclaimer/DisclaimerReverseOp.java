/*
 * Clears the submitter and submit time on every bill the operation processes, removing what
 * DisclaimerRecordOp set on submit. onPreparePropertys loads the id and both fields so that
 * beginOperationTransaction can set them to null.
 */
package kd.bd.assistant.opplugin.disclaimer;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 免责声明撤销操作插件，清空提交人和提交时间
 */
public class DisclaimerReverseOp extends AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("submitor");
        fieldKeys.add("submittime");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("submitor", null);
            dataEntity.set("submittime", null);
        }
    }
}
