/*
 * Registers operation keys under the MmcGenRoute business rule after an operation's transaction.
 * It reads the form id and operation key of each processed record and groups the trimmed keys by
 * form. It then queries bos_opbizruleset for keys already registered under that rule for those
 * forms. For each form, it saves the existing keys together with the new ones, but only when at
 * least one key is new. onPreparePropertys loads formid and opkey so that the entities read in the
 * after-transaction event carry both fields.
 */
package kd.bd.assistant.opplugin.mmc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.OpBizRuleSetWriter;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <p>
 * 操作后，按表单+操作将MmcGenRoute服务追加注册到OpBizRule
 * </p>
 *
 */
public class MmcGenRouteServiceRegistOpBizRuleOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(MmcGenRouteServiceRegistOpBizRuleOp.class);

    /**
     * 特定的opbizrule
     */
    private static final String MMC_GEN_ROUTE = "MmcGenRoute";

    private static final String BOS_OPBIZRULESET = "bos_opbizruleset";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Both fields are read in appendOpBizRule, so they are requested here to be loaded on the
        // data entities of the operation.
        e.getFieldKeys().add("formid");
        e.getFieldKeys().add("opkey");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 追加opbizrule
        appendOpBizRule(e.getDataEntities());
    }

    /**
     * 追加 opbizrule
     */
    private void appendOpBizRule(DynamicObject[] dataEntities) {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // 1.按formId组织新opkey
        final Map<String, Set<String>> formId2NewOpKeys = new HashMap<>(dataEntities.length * 2);
        // Example: records (F1, " save "), (F1, "submit") and (F2, "") give {F1: [save, submit]},
        // and F2 is dropped because its key is empty.
        for (DynamicObject entity : dataEntities) {
            final String formId = getFormId(entity);
            final String opKey = entity.getString("opkey");

            if (StringUtils.isEmpty(formId) || StringUtils.isEmpty(opKey)) {
                continue;
            }

            // 当前form的所有opkey
            final Set<String> formOpKeys = formId2NewOpKeys.computeIfAbsent(formId, k -> new HashSet<>(4));
            // Only the key is trimmed and the form id is used as returned; the set removes the
            // same key coming from several records of one form.
            formOpKeys.add(opKey.trim());
        }

        // 验证是否存在有效的formId + opkey组合
        if (formId2NewOpKeys.isEmpty()) {
            // Returns before any query when no record has both a form id and a key.
            logger.info("MmcGenRouteServiceRegistOpBizRuleOp: 未获取到有效的formid/opkey，跳过注册");
            return;
        }

        logger.info("MmcGenRouteServiceRegistOpBizRuleOp: 开始追加OpBizRule注册, formId2NewOpKeys={}", formId2NewOpKeys);

        // 2.已存在指定OpBizRule
        final QFilter serviceFilter = new QFilter("opbizrule", "=", MMC_GEN_ROUTE);
        // opbizrule的objecttype中有formId值的记录
        final QFilter entityFilter = new QFilter("objecttype", "in", formId2NewOpKeys.keySet());

        // Only rows of the MmcGenRoute rule whose objecttype is one of the collected forms are
        // returned; selecting the entry field gives each row one operation key.
        final DynamicObjectCollection existingRecords = QueryServiceHelper.query(BOS_OPBIZRULESET, "objecttype,entryentity.operationkey",
                new QFilter[]{ serviceFilter, entityFilter });

        // 按formId组织已注册的opkey
        final Map<String, Set<String>> formId2ExistingOpKeys = new HashMap<>(formId2NewOpKeys.size() * 2);
        for (DynamicObject record : existingRecords) {
            final String objectType = record.getString("objecttype");
            final String operationKey = record.getString("entryentity.operationkey");

            if (StringUtils.isEmpty(objectType) || StringUtils.isEmpty(operationKey)) {
                continue;
            }

            // Registered keys are stored untrimmed, so the later membership test is an exact
            // string match against the trimmed new keys.
            final Set<String> opKeys = formId2ExistingOpKeys.computeIfAbsent(objectType, k -> new HashSet<>(4));
            opKeys.add(operationKey);
        }

        // 3.遍历formId2NewOpKeys，将新的opkey与已有opkey一并保存
        for (Map.Entry<String, Set<String>> entry : formId2NewOpKeys.entrySet()) {
            final String formId = entry.getKey();
            final Set<String> newOpKeys = entry.getValue();
            // A form with no registration yet gets an empty set, so every one of its new keys
            // counts as new.
            final Set<String> existingOpKeys = formId2ExistingOpKeys.getOrDefault(formId, new HashSet<>(0));
            // Starting from a copy of the registered keys makes the save keep them; for example,
            // registered {save} and new {save, audit} saves save and audit.
            final Set<String> allOpKeys = new HashSet<>(existingOpKeys);
            boolean hasNew = false;
            for (String opKey : newOpKeys) {
                if (!existingOpKeys.contains(opKey)) {
                    allOpKeys.add(opKey);
                    hasNew = true;
                    logger.info("MmcGenRouteServiceRegistOpBizRuleOp: 追加opkey, formId={}, opkey={}", formId, opKey);
                }
            }
            // When every new key is already registered, nothing is written for that form.
            if (hasNew) {
                // The full key list for the form is passed, not only the new keys; its order
                // follows the HashSet and is not defined.
                OpBizRuleSetWriter.saveOpBizRuleSet(formId, MMC_GEN_ROUTE, new ArrayList<>(allOpKeys));
                logger.info("MmcGenRouteServiceRegistOpBizRuleOp: 注册完成, formId={}, allOpKeys={}", formId, allOpKeys);
            }
        }

        logger.info("MmcGenRouteServiceRegistOpBizRuleOp: OpBizRule追加注册流程结束");
    }

    /**
     * 获取单据formid
     */
    private String getFormId(DynamicObject entity) {
        if (entity == null) {
            return null;
        }
        // formid can arrive as a referenced object, whose id is used, or as a plain string; any
        // other value yields null, and the record is then skipped.
        final Object formIdObj = entity.get("formid");
        if (formIdObj instanceof DynamicObject) {
            return ((DynamicObject) formIdObj).getString("id");
        }
        if (formIdObj instanceof String) {
            return (String) formIdObj;
        }
        return null;
    }
}
