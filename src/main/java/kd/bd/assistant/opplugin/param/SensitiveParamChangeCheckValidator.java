/*
 * Validates sensitive-parameter change bills before an operation. Every bill in the batch must
 * carry the same parameter code. On save and submit, entries whose organization already appears on
 * another bill of that parameter in status A or B are rejected. Submit also rejects an empty or
 * unchanged new value. For any other operation, all linked disclaimers must be the same one.
 * Batch-wide failures throw, while per-entry failures add messages to their own bill.
 */
package kd.bd.assistant.opplugin.param;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.helper.EmptyUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 敏感参数变更检查
 */
public class SensitiveParamChangeCheckValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 获取当前单据数据
        ExtendedDataEntity[] dataEntity = this.getDataEntities();
        // 获取当前操作的标识
        String operateKey = this.getOperateKey();
        // 判断多单数据，是否是同一参数的变更
        Set<String> changeParams = Arrays.stream(dataEntity).map(s -> s.getDataEntity().getString("changeparam")).collect(Collectors.toSet());
        // Example: bills for bei003 and bei014 form a set of size 2, so the whole batch fails by
        // exception instead of by per-bill messages; a null code counts as one more value.
        if (changeParams.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("不同敏感参数的变更不支持批量操作。", "SensitiveParamChangeCheckValidator_0", "bd-assistant-opplugin", new Object[0]));
        }
        // 判断如果是保存或提交，需要判断该参数变更单是否在途：1、比较变更单是否存在变更机构的重合；2、是否产生了实际的变更
        if ("submit".equals(operateKey) || "save".equals(operateKey)) {
            // 保存或提交校验
            saveAndSubmitCheck(dataEntity);
        } else {
            // 判断多单数据，是否是同一版本的风险告知
            Set<Long> disclaimerIds = Arrays.stream(dataEntity).filter(s -> !EmptyUtil.isEmpty(s.getDataEntity().getDynamicObject("disclaimer"))).map(s -> s.getDataEntity().getDynamicObject("disclaimer").getLong("id")).collect(Collectors.toSet());
            // Bills without a disclaimer are filtered out first, so a mix of one disclaimer and
            // none still passes.
            if (disclaimerIds.size() > 1) {
                throw new KDBizException(ResManager.loadKDString("审核的变更单关联了多个版本的风险告知，不支持批量操作。", "SensitiveParamChangeCheckValidator_1", "bd-assistant-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 保存或提交校验
     * @param dataEntity 当前单据数据
     */
    private void saveAndSubmitCheck(ExtendedDataEntity[] dataEntity) {
        // 获取当前操作的标识
        String operateKey = this.getOperateKey();
        // 查询同一参数下，单据状态为A、B的其他变更单的变更机构
        QFilter qFilter = new QFilter("billstatus", "in", Arrays.asList("A", "B"));
        // Using the first bill's code is enough because validate has already rejected batches with
        // more than one code; it also needs a non-empty batch.
        qFilter.and("changeparam", "=", dataEntity[0].getDataEntity().getString("changeparam"));
        Set<Long> pkIds = Arrays.stream(dataEntity).map(s -> s.getDataEntity().getLong("id")).collect(Collectors.toSet());
        // The bills being validated are excluded so that re-saving a bill does not report its own
        // organizations as in transit.
        qFilter.and("id", "not in", pkIds);
        DynamicObjectCollection query = QueryServiceHelper.query("bd_sensitiveparam_change", "entry.changeorg as changeorg", qFilter.toArray());
        // Holds the organizations of every other open bill for this parameter; such a bill's
        // entries without an organization add null here.
        Set<Long> transitOrgIds = query.stream().map(s -> s.getLong("changeorg")).collect(Collectors.toSet());
        for (ExtendedDataEntity extendedDataEntity : dataEntity){
            DynamicObject data = extendedDataEntity.getDataEntity();
            String changeParam = data.getString("changeparam");
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                if (EmptyUtil.isNoEmpty(entry.getDynamicObject("changeorg")) &&
                        transitOrgIds.contains(entry.getDynamicObject("changeorg").getLong("id"))) {
                    // An entry with an organization in transit gets this one message, and its
                    // submit checks are skipped.
                    this.addMessage(extendedDataEntity,ResManager.loadKDString("存在在途的敏感参数变更单，请先审批通过后再发起新的变更申请。", "SensitiveParamChangeCheckValidator_2", "bd-assistant-opplugin", new Object[]{i + 1}));
                    continue;
                }
                // 提交时还需判断是否有信息变化
                if ("submit".equals(operateKey)) {
                    boolean isNoChange = false;
                    String beforeProp = entry.getString("beforeprop");
                    if ("bei003".equals(changeParam)) {
                        String afterProp = entry.getString("afterprop");
                        if (EmptyUtil.isEmpty(afterProp)) {
                            this.addMessage(extendedDataEntity,ResManager.loadKDString("第%s行，“变更后信息”为空。", "SensitiveParamChangeCheckValidator_3", "bd-assistant-opplugin", new Object[]{i + 1}));
                            continue;
                        }
                        int customMin = entry.getInt("custommin");
                        // A custom interval of 0 minutes is rejected before the change comparison.
                        if ("custom".equals(afterProp) && customMin == 0) {
                            this.addMessage(extendedDataEntity,ResManager.loadKDString("第%s行，“自定义间隔（分钟）”需大于0。", "SensitiveParamChangeCheckValidator_4", "bd-assistant-opplugin", new Object[]{i + 1}));
                            continue;
                        }
                        if ("custom".equals(afterProp)) {
                            // Example: afterprop "custom" with custommin 30 is compared to
                            // beforeprop as "custom,30", while other values are compared as they
                            // are.
                            afterProp = afterProp + "," + customMin;
                        }
                        isNoChange = beforeProp.equals(afterProp);
                    } else if ("bei014".equals(changeParam)) {
                        // 多选框
                        String afterProp = entry.getString("afterpropmul");
                        // The multi-select branch has no empty check, so its value goes straight
                        // into the comparison.
                        isNoChange = beforeProp.equals(afterProp);
                    } else {
                        // Any code other than bei003 and bei014 reads the check-box field.
                        String afterProp = entry.getString("afterpropbox");
                        if (EmptyUtil.isEmpty(afterProp)) {
                            this.addMessage(extendedDataEntity,ResManager.loadKDString("第%s行，“变更后信息”为空。", "SensitiveParamChangeCheckValidator_5", "bd-assistant-opplugin", new Object[]{i + 1}));
                            continue;
                        }
                        isNoChange = beforeProp.equals(afterProp);
                    }
                    // An unchanged value adds a message for the row, so that bill fails submit.
                    if (isNoChange) {
                        this.addMessage(extendedDataEntity,ResManager.loadKDString("第%s行，没有信息变化。", "SensitiveParamChangeCheckValidator_6", "bd-assistant-opplugin", new Object[]{i + 1}));
                    }
                }
            }
        }
    }
}
