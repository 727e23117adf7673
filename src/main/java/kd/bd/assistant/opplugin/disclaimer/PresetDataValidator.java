/*
 * Adds an error for each data entity whose ispreset flag is true, blocking the current operation
 * for those entities. The localized message puts the operation name into its %1$s placeholder, and
 * entities without the flag get no message.
 */
package kd.bd.assistant.opplugin.disclaimer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 系统预置数据不允许执行当前操作的校验器
 */
public class PresetDataValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            boolean ispreset = dynamicObject.getBoolean("ispreset");
            if (ispreset) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("系统预置的数据不允许%1$s。", "PresetDataValidator_0",
                                "bd-assistant-opplugin", new Object[] {this.getOperationName()}));
            }
        }
    }
}
