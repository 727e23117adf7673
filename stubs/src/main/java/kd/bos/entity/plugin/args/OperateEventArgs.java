/*
 * Stand-in for the host platform's operation event arguments, not its code: the operation key and
 * the rows still in the operation.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class OperateEventArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;

    protected OperateEventArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
