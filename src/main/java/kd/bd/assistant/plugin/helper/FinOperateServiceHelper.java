/*
 * Runs a named operation on an entity's rows through the platform operation service, passing every
 * argument through unchanged and returning its result.
 */
package kd.bd.assistant.plugin.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 执行实体操作
 */
public class FinOperateServiceHelper {

    public static OperationResult execOperate(String opKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate(opKey, entityName, dataEntities, option);
    }
}
