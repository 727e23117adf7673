/*
 * Stand-in for the host platform's validator base, not its code: the operation service sets the
 * rows, operation and option, calls validate() and reads the messages.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private String operationName;
    private OperateOption option;
    private final List<OperationResult.Message> messages = new ArrayList<>();

    public abstract void validate();

    /** For the operation service: the run this validator takes part in. */
    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey, String operationName, OperateOption option) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        this.operationName = operationName;
        this.option = option;
    }

    public List<OperationResult.Message> getMessages() {
        return messages;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        add("error", dataEntity, message);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        add("error", dataEntity, message);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        add("warning", dataEntity, message);
    }

    private void add(String level, ExtendedDataEntity dataEntity, String message) {
        messages.add(new OperationResult.Message(level, dataEntity.getDataEntityIndex(),
                dataEntity.getDataEntity().getPkValue(), message));
    }
}
