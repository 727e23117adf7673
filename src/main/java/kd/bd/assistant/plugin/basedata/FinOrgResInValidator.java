/*
 * Rejects each entity being brought in as a bank address whose name is null or blank, adding one
 * error per failing entity.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bd.assistant.plugin.helper.EmptyUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 银行地址资源引入校验：名称不能为空
 */
public class FinOrgResInValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            // Uses EmptyUtil, so a whitespace-only name also counts as empty.
            if (EmptyUtil.isEmpty(dataEntity.getDataEntity().getString("name"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("银行地址名称为空，不能引入。", "FinOrgResInValidator_0",
                        FinOrgResInOp.BOS_BD_OPPLUGIN));
            }
        }
    }
}
