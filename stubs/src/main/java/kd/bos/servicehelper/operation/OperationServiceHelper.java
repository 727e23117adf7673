/*
 * Stand-in for the host platform's operation service, not its code: runs one operation on rows
 * through the plug-ins and validators registered for the entity and operation, as the platform's
 * metadata would, then does the operation's own action on the in-memory store.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.stub.Store;

public class OperationServiceHelper {
    private static final Map<String, List<Class<?>>> REGISTERED = new HashMap<>();

    private static final Map<String, String> OPERATION_NAMES = new HashMap<>();

    static {
        OPERATION_NAMES.put("save", "保存");
        OPERATION_NAMES.put("submit", "提交");
        OPERATION_NAMES.put("audit", "审核");
        OPERATION_NAMES.put("unaudit", "反审核");
        OPERATION_NAMES.put("unsubmit", "撤销");
        OPERATION_NAMES.put("delete", "删除");
    }

    /** For the host: the plug-in and validator classes of an entity's operation, replacing any before. */
    public static void register(String entityName, String operationKey, Class<?>... classes) {
        REGISTERED.put(entityName + "#" + operationKey, Arrays.asList(classes));
    }

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        try {
            for (Class<?> type : REGISTERED.getOrDefault(entityName + "#" + operationKey, new ArrayList<>())) {
                Object instance = type.getDeclaredConstructor().newInstance();
                if (instance instanceof AbstractOperationServicePlugIn) {
                    ((AbstractOperationServicePlugIn) instance).setOption(option);
                    plugIns.add((AbstractOperationServicePlugIn) instance);
                } else {
                    validators.add((AbstractValidator) instance);
                }
            }
            run(operationKey, dataEntities, option, plugIns, validators, result);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        ReturnOperationArgs returnArgs = new ReturnOperationArgs(result);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onReturnOperation(returnArgs);
        }
        return result;
    }

    private static void run(String operationKey, DynamicObject[] dataEntities, OperateOption option,
            List<AbstractOperationServicePlugIn> plugIns, List<AbstractValidator> validators, OperationResult result) {
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(validators);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onPreparePropertys(prepareArgs);
        }
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onAddValidators(validatorArgs);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        Set<Integer> failed = new HashSet<>();
        for (AbstractValidator validator : validators) {
            validator.initialize(extended, operationKey, OPERATION_NAMES.getOrDefault(operationKey, operationKey), option);
            validator.validate();
            for (OperationResult.Message message : validator.getMessages()) {
                result.getValidateMessages().add(message);
                if (message.isError()) {
                    failed.add(message.getRowIndex());
                }
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            if (!failed.contains(i)) {
                passed.add(dataEntities[i]);
            }
        }
        if (passed.isEmpty()) {
            result.setMessage("没有数据通过校验，操作失败。");
            return;
        }
        DynamicObject[] rows = passed.toArray(new DynamicObject[0]);
        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, rows);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.beforeExecuteOperationTransaction(beforeArgs);
            if (beforeArgs.isCancel()) {
                result.setMessage(beforeArgs.getCancelMessage());
                return;
            }
        }
        // No database transaction wraps these steps in this stub, so if a later plug-in throws,
        // the store keeps what act already saved or removed, unlike the platform, which rolls back
        // the operation's transaction.
        BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operationKey, rows);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.beginOperationTransaction(beginArgs);
        }
        act(operationKey, rows);
        AfterOperationArgs afterArgs = new AfterOperationArgs(operationKey, rows);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.afterExecuteOperationTransaction(afterArgs);
        }
        for (DynamicObject row : rows) {
            result.getSuccessPkIds().add(row.getPkValue());
        }
        result.setSuccess(true);
    }

    /** The operation's own action: save stores, the status steps set the status and store, delete removes. */
    private static void act(String operationKey, DynamicObject[] rows) {
        String status;
        switch (operationKey) {
            case "save":
                SaveServiceHelper.save(rows);
                return;
            case "delete":
                for (DynamicObject row : rows) {
                    Store.remove(row.getDataEntityType().getName(), row.getPkValue());
                }
                return;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unsubmit":
            case "unaudit":
                status = "A";
                break;
            default:
                return;
        }
        for (DynamicObject row : rows) {
            row.set(row.getValues().containsKey("billstatus") ? "billstatus" : "status", status);
        }
        SaveServiceHelper.save(rows);
    }
}
