/*
 * Validates the saving of supply-chain business-finance parameters in three stages. First, it
 * checks that the two inter-system call parameters are enabled, and blocks every entity if they
 * are not. Then, for each entity with entry rows, it rejects duplicate organizations. Finally, it
 * queries enabled account books, all their related organizations, and the modes saved on other
 * parameter records, then reports each book whose organizations carry different estimate booking
 * modes. The first and third stages log query failures instead of raising them.
 */
package kd.bd.assistant.plugin.cal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应链业财参数保存校验器
 *
 * 校验规则：
 * 1. 启用前置条件（强制，未满足则禁止保存组织行设置）：
 *    - 系统间集成参数 KC0001 库存与核算联用参数 必须已启用
 *    - 系统间集成参数 KC0005 库存与应收应付联用参数 必须已启用
 * 2. 组织配置校验：
 *    - 同一业财参数下，组织不允许重复
 * 3. 暂估记账模式一致性校验：
 *    - 同一会计账簿下关联的不同组织，暂估记账模式不允许不一致
 */
public class ScmBizFinParamSaveValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(ScmBizFinParamSaveValidator.class);

    /**
     * Matched against o_entry.o_app, so only account book rows registered for this application are
     * considered.
     */
    private static final String APP_ID_CAL = "83bfebc8000002ac";
    private static final String ENTITY_GL_ACCOUNTBOOK = "gl_accountbook";
    private static final String ENTITY_SCM_BIZ_FIN_PARAM = "bd_scmbizfin_param";
    private static final String ENTITY_SYS_CALL_CONF = "sbs_intersystemcallconf";

    // 系统间集成参数编码
    private static final String KC0001 = "KC0001"; // 库存与核算联用参数
    private static final String KC0005 = "KC0005"; // 库存与应收应付联用参数

    @Override
    public void validate() {
        // ========== 校验1：KC0001及KC0005必须同时启用 ==========
        boolean kc0001Enabled = isSystemCallParamEnabled(KC0001);
        // Short-circuits, so KC0005 is queried only when KC0001 is enabled.
        boolean kc0005Enabled = kc0001Enabled && isSystemCallParamEnabled(KC0005);

        // Every entity receives the same error, and the return skips all per-row checks.
        if (!kc0001Enabled || !kc0005Enabled) {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString(
                                "库存与核算联用参数、库存与应收应付联用参数必须都启用时，才允许设置供应链业财参数。",
                                "ScmBizFinParamSaveValidator_6",
                                "bd-assistant-opplugin", new Object[0]));
            }
            return;
        }

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();

            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
            // A bill with no entry rows produces no error.
            if (entries == null || entries.isEmpty()) {
                continue; // 空参数不校验
            }

            // ========== 校验2：组织不允许重复 ==========
            validateOrgUnique(dataEntity, entries);

            // ========== 校验3：同一会计账簿下组织的暂估记账模式必须一致 ==========
            validateGlAccountBookConsistency(dataEntity, entries);
        }
    }

    /**
     * 判断系统间集成参数是否已启用
     */
    private boolean isSystemCallParamEnabled(String paramNumber) {
        try {
            // Counts as enabled only if a record with this number has enable = true.
            return QueryServiceHelper.exists(ENTITY_SYS_CALL_CONF, new QFilter[]{
                    new QFilter("number", "=", paramNumber),
                    new QFilter("enable", "=", Boolean.TRUE)
            });
        } catch (Exception e) {
            logger.warn("业财参数日志 ScmBizFinParamSaveValidator#isSystemCallParamEnabled: failed for " + paramNumber, e);
            // When the query fails, the parameter is treated as enabled, so this stage does not
            // block the save.
            return true; // 查询失败放行
        }
    }

    /**
     * 校验同一业财参数下组织不允许重复
     */
    private void validateOrgUnique(ExtendedDataEntity dataEntity, DynamicObjectCollection entries) {
        Set<Long> orgIds = new HashSet<>();

        for (DynamicObject entry : entries) {
            DynamicObject orgObj = entry.getDynamicObject("org");
            if (orgObj == null) {
                continue;
            }

           // Rows whose organization is missing or has id 0 are ignored by the duplicate check.
           long orgId = orgObj.getLong("id");
            if (orgId == 0) {
                continue;
            }

            // Set.add returns false on a repeat, so each extra occurrence adds its own error. For
            // example, org 5 on three rows gives two errors.
            if (!orgIds.add(orgId)) {
                String orgName = orgObj.getString("name");
                addErrorMessage(dataEntity,
                        ResManager.loadKDString(
                                "组织“%s”重复，同一业财参数下不允许重复配置同一组织",
                                "ScmBizFinParamSaveValidator_5",
                                "bd-assistant-opplugin",
                                new Object[]{orgName != null ? orgName : String.valueOf(orgId)}));
            }
        }
    }

    /**
     * 校验同一会计账簿下关联的不同组织，暂估记账模式必须一致。
     * 一个会计账簿可以关联多个组织，但这些组织的暂估记账模式不允许不一致。
     */
    private void validateGlAccountBookConsistency(ExtendedDataEntity dataEntity, DynamicObjectCollection entries) {
        // Any exception in this method is logged at 355 and swallowed, so the consistency check is
        // then skipped and adds no error.
        try {
            // 1. 从当前单据中构建 org -> estimatebookmode 映射
            Map<Long, String> orgModeMap = new HashMap<>(entries.size());
            for (DynamicObject entry : entries) {
               DynamicObject orgObj = entry.getDynamicObject("org");
                if (orgObj == null) {
                    continue;
                }
                long orgId = orgObj.getLong("id");
                String mode = entry.getString("estimatebookmode");
                if (orgId != 0 && mode != null && !mode.isEmpty()) {
                    // Rows with no org, id 0 or an empty mode are left out. If an org appears
                    // twice, the later row's mode wins.
                    orgModeMap.put(orgId, mode);
                }
            }
            if (orgModeMap.isEmpty()) {
                return;
            }

            // 2. 查询这些组织关联的所有启用状态会计账簿
            QFilter bookFilter = new QFilter("o_entry.o_relateorg", "in", orgModeMap.keySet());
            bookFilter.and("o_entry.o_app", "=", APP_ID_CAL);
            bookFilter.and("enable", "=", true);
            // Only enabled books tied to at least one of this bill's organizations are found; a
            // book appears once per matching related-org row.
            DynamicObjectCollection books = QueryServiceHelper.query(ENTITY_GL_ACCOUNTBOOK,
                    "id,o_entry.o_relateorg as relOrgId",
                    bookFilter.toArray());

            // 3. 对每个账簿，找出该账簿下所有关联核算组织（不仅限于当前操作的组织）
            //    收集所有关联组织的暂估记账模式，确保账簿下所有组织数据一致
            Set<Long> allBookIds = new HashSet<>();
            for (DynamicObject book : books) {
                allBookIds.add(book.getLong("id"));
            }
            if (allBookIds.isEmpty()) {
                return;
            }

            // 查询所有账簿下的所有关联组织
            QFilter allOrgFilter = new QFilter("o_entry.o_app", "=", APP_ID_CAL);
            allOrgFilter.and("id", "in", allBookIds);
            DynamicObjectCollection allOrgRows = QueryServiceHelper.query(ENTITY_GL_ACCOUNTBOOK,
                    "id as bookId,o_entry.o_relateorg as relOrgId",
                    allOrgFilter.toArray());

            // 构建 账簿ID -> 关联组织ID集合 映射
            Map<Long, Set<Long>> bookOrgIdsMap = new HashMap<>(allBookIds.size());
            for (DynamicObject orgRow : allOrgRows) {
                long bookId = orgRow.getLong("bookId");
                long relOrgId = orgRow.getLong("relOrgId");
                if (relOrgId != 0) {
                    // Builds a map from book id to the ids of its related organizations.
                    // Related-org id 0 is dropped.
                    bookOrgIdsMap.computeIfAbsent(bookId, k -> new HashSet<>()).add(relOrgId);
                }
            }

            // 4. 查询所有涉及组织的暂估记账模式（从业财参数表，而非仅当前单据）
            // 收集所有账簿下关联的组织ID
            Set<Long> allRelOrgIds = new HashSet<>();
            for (Set<Long> orgIds : bookOrgIdsMap.values()) {
                allRelOrgIds.addAll(orgIds);
            }

            // 查询这些组织的暂估记账模式（其他已保存参数的 + 当前单据的；当前单据已保存的旧行不计）
            Map<Long, String> allModes = new HashMap<>();
            if (!allRelOrgIds.isEmpty()) {
            	QFilter paramFilter=new QFilter("entry.org", "in", allRelOrgIds);
                // Excludes this record's own saved rows, so its stored modes are replaced by the
                // bill's current ones rather than compared with them.
                paramFilter.and("id", "!=", dataEntity.getDataEntity().getPkValue());
                for (DynamicObject row : QueryServiceHelper.query(ENTITY_SCM_BIZ_FIN_PARAM,
                        "entry.org.id as orgId, entry.estimatebookmode as mode", paramFilter.toArray())) {
                    long rOrgId = row.getLong("orgId");
                    String rMode = row.getString("mode");
                    if (rOrgId != 0 && rMode != null && !rMode.isEmpty()) {
                        // If the same org appears on several other records, the last row returned
                        // wins.
                        allModes.put(rOrgId, rMode);
                    }
                }
            }
            // 当前单据新设的模式覆盖已保存的
            allModes.putAll(orgModeMap);

            // 5. 批量查询组织名称和账簿名称（用于错误提示）
            Map<Long, String> orgNameMap = new HashMap<>(allRelOrgIds.size());
            if (!allRelOrgIds.isEmpty()) {
                for (DynamicObject row : QueryServiceHelper.query("bos_org", "id,name",
                        new QFilter[]{new QFilter("id", "in", allRelOrgIds)})) {
                    // Names are used only in messages; an org without a row here falls back to its
                    // id at 342.
                    orgNameMap.put(row.getLong("id"), row.getString("name"));
                }
            }
            Map<Long, String> bookNameMap = new HashMap<>(allBookIds.size());
            for (DynamicObject row : QueryServiceHelper.query(ENTITY_GL_ACCOUNTBOOK,
                    "id,name", new QFilter[]{new QFilter("id", "in", allBookIds)})) {
                bookNameMap.put(row.getLong("id"), row.getString("name"));
            }

            // 6. 校验每个账簿下所有关联组织的暂估记账模式是否一致
            for (Map.Entry<Long, Set<Long>> bookEntry : bookOrgIdsMap.entrySet()) {
                long bookId = bookEntry.getKey();
                Set<Long> bookOrgIds = bookEntry.getValue();

                // 至少有2个组织才需要校验
                if (bookOrgIds.size() <= 1) {
                    continue;
                }

                // 检查该账簿下所有关联组织的暂估记账模式是否一致
                String uniformMode = null;
                boolean consistent = true;
                Map<Long, String> bookOrgModes = new HashMap<>(bookOrgIds.size());

                for (Long bOrgId : bookOrgIds) {
                    String m = allModes.get(bOrgId);
                    // Organizations with no mode in allModes are neither compared nor listed in
                    // the message.
                    if (m != null) {
                        bookOrgModes.put(bOrgId, m);
                        if (uniformMode == null) {
                            uniformMode = m;
                        } else if (!uniformMode.equals(m)) {
                            consistent = false;
                        }
                    }
                    // 没有设置暂估记账模式的组织暂不检查（允许未配置的存在）
                }

                // Adds one error per inconsistent book, listing each organization that has a mode
                // as "name→mode", separated by commas.
                if (!consistent && bookOrgModes.size() > 1) {
                    // 构建错误信息：列出该账簿下所有组织及其模式
                    StringBuilder detail = new StringBuilder();
                    for (Map.Entry<Long, String> e : bookOrgModes.entrySet()) {
                        if (detail.length() > 0) {
                            detail.append(", ");
                        }
                        String orgName = orgNameMap.getOrDefault(e.getKey(), String.valueOf(e.getKey()));
                        detail.append(orgName).append("→").append(e.getValue());
                    }
                    // Falls back to the book id when no name row was returned.
                    String bookName = bookNameMap.getOrDefault(bookId, String.valueOf(bookId));
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString(
                                    "同一会计账簿下关联组织的暂估记账模式必须一致：会计账簿“%1$s” %2$s",
                                    "ScmBizFinParamSaveValidator_3",
                                    "bd-assistant-opplugin", new Object[0]),
                                    bookName, detail));
                }
            }
        } catch (Exception e) {
            logger.warn("业财参数日志 ScmBizFinParamSaveValidator#validateGlAccountBookConsistency: failed", e);
        }
    }
}
