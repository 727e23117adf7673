/*
 * Fails the audit of material costing records whose material already has vouchered costing
 * documents from the start of an account's current period. It also lists records that have
 * business data but no voucher, so a later step can refresh their inventory category. validate
 * sorts records by control strategy. Private records are grouped by creating organization and
 * checked three times, taking that organization in turn as costing organization, owner and storage
 * organization. Shared records are checked against every enabled cost account. Two ID sets, shared
 * across all passes, stop a record from being flagged twice and decide which IDs go into the
 * refresh_inventory_category option variable.
 */
package kd.bd.assistant.plugin.cal;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.assistant.cal.CalAccountingSysHelper;
import kd.bd.assistant.cal.CalMServiceHelper;
import kd.bd.assistant.cal.CalMServiceUtils;
import kd.bd.assistant.cal.CalOrgHelper;
import kd.bd.assistant.cal.CalPeriodHelper;
import kd.bd.assistant.cal.MaterialCalRoleEnum;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Works on the inherited dataEntities batch and reports failures per record through
 * addErrorMessage; the only other output is the option variable set at the end of validate.
 */
public class MaterialCalInfoAuditValidator extends AbstractValidator {

    /**
     * Compared with each record's ctrlstrategy value; a record matching neither constant is never
     * checked, flagged or queued for refresh.
     */
    private static final String CTRL_STRATEGY_PRIVATE = "7";
    private static final String CTRL_STRATEGY_SHARED = "5";

    /**
     * Read once per validator instance; when true the probes also cover cal_stdcostdiffbill and
     * cal_costdiffgroupbill and use cal_bal as the balance table, otherwise cal_balance.
     */
    private boolean isNewBalance = CalMServiceHelper.isNewBalance();
    /**
     * Largest number of bill IDs put into one IN filter on ai_daptracker by the two price bill
     * voucher lookups.
     */
    private Integer inBatchSize = CalMServiceUtils.getInBatchSize();

    @Override
    public void validate() {
        // 需要刷新存货类别的物料核算信息ID集合
        Set<String> refresh_inventory_category = new HashSet<>(dataEntities.length);
        // 私有控制策略的数据，按创建组织分组
        Map<Long, Set<ExtendedDataEntity>> priDysMap = new HashMap<>();
        // 公共控制策略的数据
        Set<ExtendedDataEntity> pubDys = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            // Private records are keyed by creating organization, so each organization's account
            // lookup in the three passes runs once for its whole group.
            if (CTRL_STRATEGY_PRIVATE.equals(dy.getString("ctrlstrategy"))) {
                // 私有的控制策略
                Long createorg = dy.getLong("createorg.id");
                if (priDysMap.containsKey(createorg)) {
                    priDysMap.get(createorg).add(dataEntity);
                } else {
                    Set<ExtendedDataEntity> priDysSet = new HashSet<>();
                    priDysSet.add(dataEntity);
                    priDysMap.put(createorg, priDysSet);
                }

            } else if (CTRL_STRATEGY_SHARED.equals(dy.getString("ctrlstrategy"))) {
                // 公共的控制策略
                pubDys.add(dataEntity);

            }
        }

        // 有业务数据的实体对象ID
        Set<Long> dataEntityHasDataSetCache = new HashSet<>();
        // 有业务数据且生成了凭证的实体对象ID
        Set<Long> dataEntityHasVoucherDataSetCache = new HashSet<>();

        // 按照成本核算组织进行校验
        if (!priDysMap.isEmpty()) {
            // 获取成本核算组织对应的成本账簿
            Map<Long, Long> asCalOrgAccountMap = initPriCalOrgSet(priDysMap.keySet());
            // First pass: the creating organization is taken as costing organization. It runs
            // before the other passes, so the voucher cache is still empty and an error can be
            // added without checking it.
            for (Map.Entry<Long, Set<ExtendedDataEntity>> entry : priDysMap.entrySet()) {
                Long calOrgId = entry.getKey();
                Set<ExtendedDataEntity> materialCalInfoSet = entry.getValue();
                for (ExtendedDataEntity materialCalInfoEntity : materialCalInfoSet) {
                    DynamicObject materialCalInfo = materialCalInfoEntity.getDataEntity();
                    long materialCalInfoId = materialCalInfo.getLong("id");
                    // 校验是否存在业务数据
                    Long costAccountId = asCalOrgAccountMap.get(calOrgId);
                    if (costAccountId != null && checkMaterialCalInfoHasBizData(materialCalInfo, costAccountId, MaterialCalRoleEnum.CalOrg)) {
                        // 将有数据的实体对象ID放缓存
                        dataEntityHasDataSetCache.add(materialCalInfoId);

                        // Vouchers are looked for only after business data is found; the voucher
                        // probes use the same filters with a voucher clause added.
                        if (checkMaterialCalInfoHasGenVoucher(materialCalInfo, costAccountId, MaterialCalRoleEnum.CalOrg)) {
                            // 将有数据且生成了凭证的实体对象ID放缓存
                            dataEntityHasVoucherDataSetCache.add(materialCalInfoId);

                            // %1$s is filled with the material master number, so the message names
                            // the material and not the record ID.
                            String title = ResManager.loadKDString("“%1$s”存在已生成凭证的单据，审核失败。", "MaterialCalInfoAuditValidator_0",
                                    "bd-assistant-opplugin", new Object[0]);
                            // 添加错误消息
                            addErrorMessage(materialCalInfoEntity,
                                    String.format(title, materialCalInfo.getString("masterid.number")));
                        }

                    }
                }
            }

            // One helper serves all owner groups.
            CalAccountingSysHelper accountingSysHelper = new CalAccountingSysHelper();
            // 按照货主组织进行校验
            for (Map.Entry<Long, Set<ExtendedDataEntity>> entry : priDysMap.entrySet()) {
                // Second pass: the same creating organization is now taken as owner organization.
                Long ownOrgId = entry.getKey();
                // 获取货主组织对应的成本账簿, 一个货主组织会被多个成本账簿关联
                Set<Long> costAccounts = accountingSysHelper.getCostAccounts(ownOrgId);
                Set<ExtendedDataEntity> materialCalInfoSet = entry.getValue();
                for (ExtendedDataEntity materialCalInfoEntity : materialCalInfoSet) {
                    DynamicObject materialCalInfo = materialCalInfoEntity.getDataEntity();
                    long materialCalInfoId = materialCalInfo.getLong("id");
                    for (Long costAccountId : costAccounts) {
                        // 校验是否存在业务数据
                        if (costAccountId != null && checkMaterialCalInfoHasBizData(materialCalInfo, costAccountId, MaterialCalRoleEnum.Owner)) {
                            // 将有数据的实体对象ID放缓存
                            dataEntityHasDataSetCache.add(materialCalInfoId);

                            // Skipping the voucher probe for records already in the voucher cache
                            // keeps a record from getting a second error from the first pass or
                            // from an earlier account here.
                            if (!dataEntityHasVoucherDataSetCache.contains(materialCalInfoId)
                                    && checkMaterialCalInfoHasGenVoucher(materialCalInfo, costAccountId, MaterialCalRoleEnum.Owner)) {
                                // 将有数据且生成了凭证的实体对象ID放缓存
                                dataEntityHasVoucherDataSetCache.add(materialCalInfoId);

                                String title = ResManager.loadKDString("“%1$s”存在已生成凭证的单据，审核失败。", "MaterialCalInfoAuditValidator_0",
                                        "bd-assistant-opplugin", new Object[0]);
                                // 添加错误消息
                                addErrorMessage(materialCalInfoEntity,
                                        String.format(title, materialCalInfo.getString("masterid.number")));
                            }
                        }
                    }
                }

            }

            // 按照库存组织进行校验
            for (Map.Entry<Long, Set<ExtendedDataEntity>> entry : priDysMap.entrySet()) {
                // Third pass: the creating organization is taken as storage organization.
                Long storageOrgId = entry.getKey();
                // 库存组织 -> 成本核算组织 -> 成本账簿
                List<Long> calOrgIds = CalOrgHelper.getCalOrgByStorageOrgUnit(storageOrgId);
                // The costing organizations linked to the storage organization are put into a set,
                // and one enabled account is looked up for each.
                Map<Long, Long> calOrgCostAccountMap = initPriCalOrgSet(new HashSet<>(calOrgIds));
                Set<ExtendedDataEntity> materialCalInfoSet = entry.getValue();
                for (ExtendedDataEntity materialCalInfoEntity : materialCalInfoSet) {
                    DynamicObject materialCalInfo = materialCalInfoEntity.getDataEntity();
                    long materialCalInfoId = materialCalInfo.getLong("id");
                    for (Long costAccountId : calOrgCostAccountMap.values()) {
                        // 校验是否存在业务数据
                        if (costAccountId != null && checkMaterialCalInfoHasBizData(materialCalInfo, costAccountId, MaterialCalRoleEnum.StorageOrg)) {
                            // 将有数据的实体对象ID放缓存
                            dataEntityHasDataSetCache.add(materialCalInfoId);

                            // Same guard as the owner pass, so at most one error comes from the
                            // three passes for a record with a single ID.
                            if (!dataEntityHasVoucherDataSetCache.contains(materialCalInfoId)
                                    && checkMaterialCalInfoHasGenVoucher(materialCalInfo, costAccountId, MaterialCalRoleEnum.StorageOrg)) {
                                // 将有数据且生成了凭证的实体对象ID放缓存
                                dataEntityHasVoucherDataSetCache.add(materialCalInfoId);

                                String title = ResManager.loadKDString("“%1$s”存在已生成凭证的单据，审核失败。", "MaterialCalInfoAuditValidator_0",
                                        "bd-assistant-opplugin", new Object[0]);
                                // 添加错误消息
                                addErrorMessage(materialCalInfoEntity,
                                        String.format(title, materialCalInfo.getString("masterid.number")));
                            }
                        }
                    }
                }

            }

            // 有业务数据但未生成凭证的，需要刷新存货类别
            for (Long needRefresh : dataEntityHasDataSetCache) {
                // A record is queued only if it has data under some role and account and no
                // voucher under any. For example, data found in the first pass and a voucher found
                // in the second put it in both sets, and it is left out.
                if (!dataEntityHasVoucherDataSetCache.contains(needRefresh)) {
                    refresh_inventory_category.add(String.valueOf(needRefresh));
                }
            }
        }

        // 按照公共控制策略进行校验
        if (!pubDys.isEmpty()) {
            // Shared records are not tied to an organization, so every enabled cost account is
            // used, not just those linked to the creating organization.
            Set<Long> asCalOrgAccountSet = initPubCalOrgSet();
            for (Long costAccountId : asCalOrgAccountSet) {
                for (ExtendedDataEntity materialCalInfoEntity : pubDys) {
                    DynamicObject materialCalInfo = materialCalInfoEntity.getDataEntity();
                    // With a null role the filter builders add no organization clause, so shared
                    // records are matched by account, period start and material alone.
                    if (checkMaterialCalInfoHasBizData(materialCalInfo, costAccountId, null)) {
                        // The cache check stops a second error when a later account also shows
                        // vouchers for a record already flagged.
                        if (!dataEntityHasVoucherDataSetCache.contains(materialCalInfo.getLong("id"))
                                && checkMaterialCalInfoHasGenVoucher(materialCalInfo, costAccountId, null)) {
                            dataEntityHasVoucherDataSetCache.add(materialCalInfo.getLong("id"));
                            String title = ResManager.loadKDString("“%1$s”存在已生成凭证的单据，审核失败。", "MaterialCalInfoAuditValidator_0",
                                    "bd-assistant-opplugin", new Object[0]);
                            // 添加错误消息
                            addErrorMessage(materialCalInfoEntity,
                                    String.format(title, materialCalInfo.getString("masterid.number")));
                        } else {
                            // Shared entries with data are queued here; those with a voucher under
                            // any account are taken out again after the last account.
                            refresh_inventory_category.add(String.valueOf(materialCalInfo.getLong("id")));
                        }
                    }
                }
            }
            // IDs are held as strings in this set, so each is parsed back to Long before it is
            // compared with the voucher cache.
            refresh_inventory_category.removeIf(id -> dataEntityHasVoucherDataSetCache.contains(Long.valueOf(id)));
        }

        // The variable is set only when at least one ID is queued. Its value is a JSON array of ID
        // strings such as ["101","205"], in no fixed order because the source is a HashSet.
        if (!refresh_inventory_category.isEmpty()) {
            getOption().setVariableValue("refresh_inventory_category", JSON.toJSONString(refresh_inventory_category));
        }

    }

    /**
     * 获取所有启用的成本账簿
     */
    private Set<Long> initPubCalOrgSet() {
        Set<Long> accountIdSet = new HashSet<>();
        // Reads only the id of each cost account whose enable flag is true; try-with-resources
        // closes the DataSet even if reading fails.
        try (DataSet costAccountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#validate#initPubCalOrgSet",
                "cal_bd_costaccount", "id", new QFilter[] {new QFilter("enable", "=", true)}, null)) {
            while (costAccountDataSet.hasNext()) {
                Row costAccountRow = costAccountDataSet.next();
                accountIdSet.add(costAccountRow.getLong("id"));
            }
        }

        return accountIdSet;
    }

    /**
     * 获取成本核算组织对应的启用成本账簿
     */
    private Map<Long, Long> initPriCalOrgSet(Set<Long> asCalOrgSet) {
        Map<Long, Long> asCalOrgAccountMap = new HashMap<>(asCalOrgSet.size());
        // Keeps one account per costing organization. When an organization has several enabled
        // accounts, the row read last overwrites the earlier ones: rows (org 10, account 1) then
        // (org 10, account 2) leave {10=2}.
        try (DataSet costAccountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#validate#initPriCalOrgSet",
                "cal_bd_costaccount", "id,calorg.id", new QFilter[] {new QFilter("calorg.id", "in", asCalOrgSet),
                        new QFilter("enable", "=", true)}, null)) {
            while (costAccountDataSet.hasNext()) {
                Row costAccountRow = costAccountDataSet.next();
                asCalOrgAccountMap.put(costAccountRow.getLong("calorg.id"), costAccountRow.getLong("id"));
            }
        }

        return asCalOrgAccountMap;
    }

    /**
     * Returns true at the first probe that finds a vouchered document: cost records, cost
     * adjustments, the two difference bills (new balance only), then provisional and revised price
     * bills.
     */
    private boolean checkMaterialCalInfoHasGenVoucher(DynamicObject materialCalInfo, Long costAccount, MaterialCalRoleEnum roleType) {
        // 获取成本账簿的当前期间
        DynamicObject currentPeriod = CalPeriodHelper.getCurrentPeriod(costAccount);
        // Without a current period there is no start date to filter on, so the account counts as
        // having no vouchers.
        if (currentPeriod == null) {
            return false;
        }

        if (QueryServiceHelper.exists("cal_costrecord_subentity",
                new QFilter[] {getCalCostRecordSubentityQFilter(materialCalInfo, currentPeriod, costAccount, roleType, true)})) {
            return true;
        }

        if (QueryServiceHelper.exists("cal_costadjust_subentity",
                new QFilter[] {getCalCostAdjustSubentityQFilter(materialCalInfo, currentPeriod, costAccount, roleType, true)})) {
            return true;
        }

        // These two document types are probed only when isNewBalance is true, matching the data
        // check below.
        if (isNewBalance
                && QueryServiceHelper.exists("cal_stdcostdiffbill",
                new QFilter[] {getCalStdCostdiffBillQFilter(materialCalInfo, currentPeriod, costAccount, roleType, true)})) {
            return true;
        }

        if (isNewBalance && QueryServiceHelper.exists("cal_costdiffgroupbill",
                new QFilter[] {getCalDiffGroupBillQFilter(materialCalInfo, currentPeriod, costAccount, roleType, true)})) {
            return true;
        }

        // Price bills carry no voucher flag in these filters; their vouchers are found through
        // ai_daptracker by source bill ID.
        if (queryCalPriceProvBillHasVoucher(materialCalInfo, currentPeriod, costAccount, roleType)) {
            return true;
        }

        if (queryCalPriceRevBillHasVoucher(materialCalInfo, currentPeriod, costAccount, roleType)) {
            return true;
        }

        return false;
    }

    /**
     * Matches rows booked on or after the current period's begin date under the given account for
     * the record's material master ID; the other builders share this shape with entity-specific
     * field paths.
     */
    private QFilter getCalCostRecordSubentityQFilter(DynamicObject materialCalInfo, DynamicObject currentPeriod, Long costAccount, MaterialCalRoleEnum roleType, boolean checkVoucher) {
        QFilter qFilter = new QFilter("costaccount.id", "=", costAccount);
        qFilter.and(new QFilter("bookdate", ">=", currentPeriod.getDate("begindate")));
        qFilter.and(new QFilter("entry.material", "=", materialCalInfo.getLong("masterid.id")));

        // For private records the role picks which organization field must equal the creating
        // organization. Shared records, and a null role, add no organization clause.
        if (CTRL_STRATEGY_PRIVATE.equals(materialCalInfo.getString("ctrlstrategy"))) {
            // 私有的控制策略
            if (MaterialCalRoleEnum.CalOrg == roleType) {
                qFilter.and(new QFilter("calorg.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.Owner == roleType) {
                qFilter.and(new QFilter("entry.owner", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.StorageOrg == roleType) {
                qFilter.and(new QFilter("storageorgunit.id", "=", materialCalInfo.getLong("createorg.id")));
            }
        }

        // Only the voucher probes pass true; the data probes pass false and count any matching
        // row.
        if (checkVoucher) {
            qFilter.and(new QFilter("isvoucher", ">=", "1"));
        }

        return qFilter;
    }

    /**
     * Same shape as the cost record filter, but material, owner and storage organization are read
     * from entryentity lines.
     */
    private QFilter getCalCostAdjustSubentityQFilter(DynamicObject materialCalInfo, DynamicObject currentPeriod, Long costAccount, MaterialCalRoleEnum roleType, boolean checkVoucher) {
        QFilter qFilter = new QFilter("costaccount.id", "=", costAccount);
        qFilter.and(new QFilter("bookdate", ">=", currentPeriod.getDate("begindate")));
        qFilter.and(new QFilter("entryentity.material", "=", materialCalInfo.getLong("masterid.id")));

        if (CTRL_STRATEGY_PRIVATE.equals(materialCalInfo.getString("ctrlstrategy"))) {
            // 私有的控制策略
            if (MaterialCalRoleEnum.CalOrg == roleType) {
                qFilter.and(new QFilter("calorg.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.Owner == roleType) {
                qFilter.and(new QFilter("entryentity.owner", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.StorageOrg == roleType) {
                qFilter.and(new QFilter("entryentity.storageorgunit", "=", materialCalInfo.getLong("createorg.id")));
            }
        }

        if (checkVoucher) {
            qFilter.and(new QFilter("isvoucher", ">=", "1"));
        }

        return qFilter;
    }

    /**
     * Uses the same entryentity field paths as the cost adjustment filter.
     */
    private QFilter getCalStdCostdiffBillQFilter(DynamicObject materialCalInfo, DynamicObject currentPeriod, Long costAccount, MaterialCalRoleEnum roleType, boolean checkVoucher) {
        QFilter qFilter = new QFilter("costaccount.id", "=", costAccount);
        qFilter.and(new QFilter("bookdate", ">=", currentPeriod.getDate("begindate")));
        qFilter.and(new QFilter("entryentity.material", "=", materialCalInfo.getLong("masterid.id")));

        if (CTRL_STRATEGY_PRIVATE.equals(materialCalInfo.getString("ctrlstrategy"))) {
            // 私有的控制策略
            if (MaterialCalRoleEnum.CalOrg == roleType) {
                qFilter.and(new QFilter("calorg.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.Owner == roleType) {
                qFilter.and(new QFilter("entryentity.owner", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.StorageOrg == roleType) {
                qFilter.and(new QFilter("entryentity.storageorgunit", "=", materialCalInfo.getLong("createorg.id")));
            }
        }

        if (checkVoucher) {
            qFilter.and(new QFilter("isvoucher", ">=", "1"));
        }

        return qFilter;
    }

    /**
     * Material, owner and storage organization are header-level fields in this entity.
     */
    private QFilter getCalDiffGroupBillQFilter(DynamicObject materialCalInfo, DynamicObject currentPeriod, Long costAccount, MaterialCalRoleEnum roleType, boolean checkVoucher) {
        QFilter qFilter = new QFilter("costaccount.id", "=", costAccount);
        qFilter.and(new QFilter("bookdate", ">=", currentPeriod.getDate("begindate")));
        qFilter.and(new QFilter("material", "=", materialCalInfo.getLong("masterid.id")));

        if (CTRL_STRATEGY_PRIVATE.equals(materialCalInfo.getString("ctrlstrategy"))) {
            // 私有的控制策略
            if (MaterialCalRoleEnum.CalOrg == roleType) {
                qFilter.and(new QFilter("calorg.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.Owner == roleType) {
                qFilter.and(new QFilter("owner.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.StorageOrg == roleType) {
                qFilter.and(new QFilter("storageorgunit.id", "=", materialCalInfo.getLong("createorg.id")));
            }
        }

        if (checkVoucher) {
            qFilter.and(new QFilter("isvoucher", ">=", "1"));
        }

        return qFilter;
    }

    /**
     * No voucher clause here; the costing organization is matched on org.id, not calorg.id.
     */
    private QFilter getCalPriceProvBillQFilter(DynamicObject materialCalInfo, DynamicObject currentPeriod, Long costAccount, MaterialCalRoleEnum roleType) {
        QFilter qFilter = new QFilter("costaccount.id", "=", costAccount);
        qFilter.and(new QFilter("bookdate", ">=", currentPeriod.getDate("begindate")));
        qFilter.and(new QFilter("entry.material", "=", materialCalInfo.getLong("masterid.id")));

        if (CTRL_STRATEGY_PRIVATE.equals(materialCalInfo.getString("ctrlstrategy"))) {
            // 私有的控制策略
            if (MaterialCalRoleEnum.CalOrg == roleType) {
                qFilter.and(new QFilter("org.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.Owner == roleType) {
                qFilter.and(new QFilter("entry.owner", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.StorageOrg == roleType) {
                qFilter.and(new QFilter("entry.storageorgunit", "=", materialCalInfo.getLong("createorg.id")));
            }
        }

        return qFilter;
    }

    /**
     * 检查相关的 cal_price_provbill 单据是否已生成凭证
     */
    private boolean queryCalPriceProvBillHasVoucher(DynamicObject materialCalInfo, DynamicObject currentPeriod, Long costAccount, MaterialCalRoleEnum roleType) {
        // Rebuilds the same clauses as getCalPriceProvBillQFilter, so the data probe and this
        // voucher probe match the same bills only while the two stay identical.
        QFilter qFilter = new QFilter("costaccount.id", "=", costAccount);
        qFilter.and(new QFilter("bookdate", ">=", currentPeriod.getDate("begindate")));
        qFilter.and(new QFilter("entry.material", "=", materialCalInfo.getLong("masterid.id")));

        if (CTRL_STRATEGY_PRIVATE.equals(materialCalInfo.getString("ctrlstrategy"))) {
            // 私有的控制策略
            if (MaterialCalRoleEnum.CalOrg == roleType) {
                qFilter.and(new QFilter("org.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.Owner == roleType) {
                qFilter.and(new QFilter("entry.owner", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.StorageOrg == roleType) {
                qFilter.and(new QFilter("entry.storageorgunit", "=", materialCalInfo.getLong("createorg.id")));
            }
        }

        // Only bill IDs are read; they are streamed and checked against ai_daptracker in batches,
        // not loaded all at once.
        try (DataSet dys = QueryServiceHelper.queryDataSet("kd.bd.assistant.cal.MaterialCalUpdateHelper#queryCalPriceProvBillHasVoucher", "cal_price_provbill", "id", new QFilter[] {qFilter},
                null)) {
            Set<Long> idset = new HashSet<>(inBatchSize);
            while (dys.hasNext()) {
                Row row = dys.next();

                idset.add(row.getLong("id"));
                // A full batch is probed and then cleared. For example, with a batch size of 500
                // and 1200 matching bills, probes run after bills 500 and 1000, and the last 200
                // go to the final probe.
                if (idset.size() == inBatchSize) {
                    boolean exists = QueryServiceHelper.exists("ai_daptracker", new QFilter[] {new QFilter("sourcebillid", "in", idset)});
                    if (exists) {
                        // Returning inside the try block still closes the DataSet.
                        return true;
                    }
                    idset.clear();
                }
            }
            // Probes the last partial batch; if no bills matched at all, no tracker query runs and
            // the result is false.
            if (!idset.isEmpty()) {
                return QueryServiceHelper.exists("ai_daptracker", new QFilter[] {new QFilter("sourcebillid", "in", idset)});
            }
        }
        return false;
    }

    /**
     * 检查相关的 cal_price_revbill 单据是否已生成凭证
     */
    private boolean queryCalPriceRevBillHasVoucher(DynamicObject materialCalInfo, DynamicObject currentPeriod, Long costAccount, MaterialCalRoleEnum roleType) {
        // Same clauses as getCalPriceRevBillQFilter, built inline for the batched tracker lookup
        // below.
        QFilter qFilter = new QFilter("costaccount.id", "=", costAccount);
        qFilter.and(new QFilter("bookdate", ">=", currentPeriod.getDate("begindate")));
        qFilter.and(new QFilter("entry.material", "=", materialCalInfo.getLong("masterid.id")));

        if (CTRL_STRATEGY_PRIVATE.equals(materialCalInfo.getString("ctrlstrategy"))) {
            // 私有的控制策略
            if (MaterialCalRoleEnum.CalOrg == roleType) {
                qFilter.and(new QFilter("org.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.Owner == roleType) {
                qFilter.and(new QFilter("entry.owner", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.StorageOrg == roleType) {
                qFilter.and(new QFilter("entry.storageorgunit", "=", materialCalInfo.getLong("createorg.id")));
            }
        }

        try (DataSet dys = QueryServiceHelper.queryDataSet("kd.bd.assistant.cal.MaterialCalUpdateHelper#queryCalPriceRevBillHasVoucher", "cal_price_revbill", "id", new QFilter[] {qFilter},
                null)) {
            Set<Long> idset = new HashSet<>(inBatchSize);
            while (dys.hasNext()) {
                Row row = dys.next();

                idset.add(row.getLong("id"));
                // Same batching as the provisional bill lookup: probe and clear at inBatchSize,
                // with an early true on the first hit.
                if (idset.size() == inBatchSize) {
                    boolean exists = QueryServiceHelper.exists("ai_daptracker", new QFilter[] {new QFilter("sourcebillid", "in", idset)});
                    if (exists) {
                        return true;
                    }
                    idset.clear();
                }
            }
            // A remaining partial batch decides the result; an empty one leaves false.
            if (!idset.isEmpty()) {
                return QueryServiceHelper.exists("ai_daptracker", new QFilter[] {new QFilter("sourcebillid", "in", idset)});
            }
        }
        return false;
    }

    /**
     * Mirrors the provisional price bill filter, with the costing organization on org.id and the
     * other fields on entry lines.
     */
    private QFilter getCalPriceRevBillQFilter(DynamicObject materialCalInfo, DynamicObject currentPeriod, Long costAccount, MaterialCalRoleEnum roleType) {
        QFilter qFilter = new QFilter("costaccount.id", "=", costAccount);
        qFilter.and(new QFilter("bookdate", ">=", currentPeriod.getDate("begindate")));
        qFilter.and(new QFilter("entry.material", "=", materialCalInfo.getLong("masterid.id")));

        if (CTRL_STRATEGY_PRIVATE.equals(materialCalInfo.getString("ctrlstrategy"))) {
            // 私有的控制策略
            if (MaterialCalRoleEnum.CalOrg == roleType) {
                qFilter.and(new QFilter("org.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.Owner == roleType) {
                qFilter.and(new QFilter("entry.owner", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.StorageOrg == roleType) {
                qFilter.and(new QFilter("entry.storageorgunit", "=", materialCalInfo.getLong("createorg.id")));
            }
        }

        return qFilter;
    }

    /**
     * Balance rows are matched by the exact current period ID rather than a book date range, so
     * only that period's balance counts.
     */
    private QFilter getCalBalQFilter(DynamicObject materialCalInfo, DynamicObject currentPeriod, Long costAccount, MaterialCalRoleEnum roleType, boolean checkVoucher) {
        QFilter qFilter = new QFilter("costaccount.id", "=", costAccount);
        qFilter.and(new QFilter("periodid", "=", currentPeriod.getLong("id")));
        qFilter.and(new QFilter("material", "=", materialCalInfo.getLong("masterid.id")));

        if (CTRL_STRATEGY_PRIVATE.equals(materialCalInfo.getString("ctrlstrategy"))) {
            // 私有的控制策略
            if (MaterialCalRoleEnum.CalOrg == roleType) {
                qFilter.and(new QFilter("calorg.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.Owner == roleType) {
                qFilter.and(new QFilter("owner.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.StorageOrg == roleType) {
                qFilter.and(new QFilter("storageorgunit.id", "=", materialCalInfo.getLong("createorg.id")));
            }
        }

        return qFilter;
    }

    /**
     * Same clauses as the cal_bal filter, used when isNewBalance is false.
     */
    private QFilter getCalBalanceQFilter(DynamicObject materialCalInfo, DynamicObject currentPeriod, Long costAccount, MaterialCalRoleEnum roleType, boolean checkVoucher) {
        QFilter qFilter = new QFilter("costaccount.id", "=", costAccount);
        qFilter.and(new QFilter("periodid", "=", currentPeriod.getLong("id")));
        qFilter.and(new QFilter("material", "=", materialCalInfo.getLong("masterid.id")));

        if (CTRL_STRATEGY_PRIVATE.equals(materialCalInfo.getString("ctrlstrategy"))) {
            // 私有的控制策略
            if (MaterialCalRoleEnum.CalOrg == roleType) {
                qFilter.and(new QFilter("calorg.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.Owner == roleType) {
                qFilter.and(new QFilter("owner.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.StorageOrg == roleType) {
                qFilter.and(new QFilter("storageorgunit.id", "=", materialCalInfo.getLong("createorg.id")));
            }
        }

        return qFilter;
    }

    /**
     * Resolves the current period as the voucher check does and probes the same documents without
     * the voucher clause, then a balance table; it returns true at the first hit.
     */
    private boolean checkMaterialCalInfoHasBizData(DynamicObject materialCalInfo, Long costAccount, MaterialCalRoleEnum roleType) {
        DynamicObject currentPeriod = CalPeriodHelper.getCurrentPeriod(costAccount);
        // Without a current period the account counts as having no business data, so the record is
        // neither flagged nor queued for it.
        if (currentPeriod == null) {
            return false;
        }

        if (QueryServiceHelper.exists("cal_costrecord_subentity",
                new QFilter[] {getCalCostRecordSubentityQFilter(materialCalInfo, currentPeriod, costAccount, roleType, false)})) {
            return true;
        }

        if (QueryServiceHelper.exists("cal_costadjust_subentity",
                new QFilter[] {getCalCostAdjustSubentityQFilter(materialCalInfo, currentPeriod, costAccount, roleType, false)})) {
            return true;
        }

        if (isNewBalance
                && QueryServiceHelper.exists("cal_stdcostdiffbill",
                new QFilter[] {getCalStdCostdiffBillQFilter(materialCalInfo, currentPeriod, costAccount, roleType, false)})) {
            return true;
        }

        if (isNewBalance && QueryServiceHelper.exists("cal_costdiffgroupbill",
                new QFilter[] {getCalDiffGroupBillQFilter(materialCalInfo, currentPeriod, costAccount, roleType, false)})) {
            return true;
        }

        // Price bills count as business data as soon as one matches; no tracker lookup is needed
        // here.
        if (QueryServiceHelper.exists("cal_price_provbill",
                new QFilter[] {getCalPriceProvBillQFilter(materialCalInfo, currentPeriod, costAccount, roleType)})) {
            return true;
        }

        if (QueryServiceHelper.exists("cal_price_revbill",
                new QFilter[] {getCalPriceRevBillQFilter(materialCalInfo, currentPeriod, costAccount, roleType)})) {
            return true;
        }

        // Exactly one balance table is probed, chosen by isNewBalance: cal_bal here, cal_balance
        // below.
        if (isNewBalance
                && QueryServiceHelper.exists("cal_bal",
                new QFilter[] {getCalBalQFilter(materialCalInfo, currentPeriod, costAccount, roleType, false)})) {
            return true;
        }

        if (!isNewBalance
                && QueryServiceHelper.exists("cal_balance",
                new QFilter[] {getCalBalanceQFilter(materialCalInfo, currentPeriod, costAccount, roleType, false)})) {
            return true;
        }

        return false;
    }
}
