/*
 * Configures the save operation for supply-chain business-finance parameters. It loads the
 * organization and estimate booking mode from each entry row, plus the two linkage fields, and
 * delegates every check to ScmBizFinParamSaveValidator.
 */
package kd.bd.assistant.plugin.cal;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 供应链业财参数保存OP
 * 在操作交易前校验：库存与核算联用参数、库存与应收应付联用参数是否都已启用，
 * 若未启用则禁止保存。
 */
public class ScmBizFinParamSaveOP extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("entry.org");
        e.getFieldKeys().add("entry.estimatebookmode");
        e.getFieldKeys().add("callinkage");
        e.getFieldKeys().add("araplinkage");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ScmBizFinParamSaveValidator());
    }
}
