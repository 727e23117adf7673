/*
 * Blocks the audit of a material record that already has costing documents with a voucher in the
 * current period of a relevant cost account. doValidate sorts the entities by control strategy,
 * finds the cost accounts to check and caches each account's current period. It then bulk-loads
 * cost records, adjustments, price bills and balances into two instance-wide key sets: all
 * business data, and the subset that has a voucher. Private records are matched per role and
 * shared records by material and account alone. Records with business data but no voucher are
 * passed on in the refresh_inventory_category option variable.
 */
package kd.bd.assistant.plugin.cal;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Holds per-run state in its fields: the loaders fill the key sets and the period cache, and the
 * matching in doValidate then reads them.
 */
public class MaterialCalInfoAuditValidatorV2 extends AbstractValidator {
    private static final Log LOG = LogFactory.getLog(MaterialCalInfoAuditValidatorV2.class);
    private static final String CTRL_STRATEGY_PRIVATE = "7";
    private static final String CTRL_STRATEGY_SHARED = "5";
    /**
     * Read once when the validator is built. It picks the balance entity, and it decides whether
     * standard cost difference bills and difference group bills are loaded at all.
     */
    private boolean isNewBalance = CalMServiceHelper.isNewBalance();
    /**
     * Chunk size for the bill-id IN lists sent to the voucher tracker in batchCheckDapVoucher.
     */
    private Integer inBatchSize = CalMServiceUtils.getInBatchSize();
    /**
     * Keys of the form material#costAccount#calOrg#owner#storageOrg for every current-period
     * document or balance row. Nothing clears this set, so it keeps keys from any earlier
     * doValidate on the same instance.
     */
    private final Set<String> bizDataKeys = new HashSet<>();
    /**
     * Each key here was first added to bizDataKeys, so this set is a subset of it. That is why
     * hasVoucherData is asked only after hasBizData succeeds.
     */
    private final Set<String> voucherDataKeys = new HashSet<>();
    /**
     * Cost account id mapped to its current period. Only accounts whose current period is non-null
     * are entered, so containsKey doubles as the test for whether an account takes part in the
     * checks.
     */
    private final Map<Long, DynamicObject> periodCache = new HashMap<>();

    /**
     * Any failure is logged and reported as an error on every entity, so that none is audited
     * without the check. Errors added before the failure stay in place. A null exception message
     * is appended as the text "null".
     */
    public void validate() {
        try {
            this.doValidate();
        } catch (Exception e) {
            LOG.error("MaterialCalInfoAuditValidator validate error", e);
            // Guards the error loop in case the failure happened before any entities were set.
            if (this.dataEntities != null) {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("校验过程出现异常，请联系管理员查看日志。", "MaterialCalInfoAuditValidator_1", "bd-assistant-opplugin", new Object[0]) + e.getMessage());
                }
            }
        }
    }

    private void doValidate() {
        // Holds entity ids as strings, because the set is serialised directly to a JSON array of
        // strings at the end.
        Set<String> refreshInventoryCategory = new HashSet<>(this.dataEntities.length);
        Set<Long> allMaterialIds = new HashSet<>();
        // Keyed by the creating org id. The same key later serves as the calculation org, the
        // owner and the storage org in the three private role checks.
        Map<Long, Set<ExtendedDataEntity>> priDysMap = new HashMap<>();
        Set<ExtendedDataEntity> pubDys = new HashSet<>(this.dataEntities.length);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            // Every entity's material widens the queries. Entities whose strategy is neither "7"
            // nor "5" get neither checks, errors nor a refresh entry.
            allMaterialIds.add(dy.getLong("masterid.id"));
            if (CTRL_STRATEGY_PRIVATE.equals(dy.getString("ctrlstrategy"))) {
                Long ownOrgId = dy.getLong("createorg.id");
                priDysMap.computeIfAbsent(ownOrgId, (k) -> {
                    return new HashSet<>();
                }).add(dataEntity);
            } else if (CTRL_STRATEGY_SHARED.equals(dy.getString("ctrlstrategy"))) {
                pubDys.add(dataEntity);
            }
        }

        Set<Long> allCostAccountIds = new HashSet<>();
        Map<Long, Long> priCalOrgAccountMap = new HashMap<>();
        Map<Long, Set<Long>> ownerCostAccountMap = new HashMap<>();
        Map<Long, Map<Long, Long>> storageOrgCalAccountMap = new HashMap<>();
        Set<Long> pubCostAccountIds = Collections.emptySet();
        if (!priDysMap.isEmpty()) {
            // In the calculation-org role, each creating org is looked up as a calculation org and
            // mapped to one enabled cost account.
            priCalOrgAccountMap = this.initPriCalOrgSet(priDysMap.keySet());
            allCostAccountIds.addAll(priCalOrgAccountMap.values());
            CalAccountingSysHelper accountingSysHelper = new CalAccountingSysHelper();

            // In the owner role, each creating org may have several cost accounts, taken from the
            // accounting system helper.
            for (Long ownOrgId : priDysMap.keySet()) {
                Set<Long> accounts = accountingSysHelper.getCostAccounts(ownOrgId);
                ownerCostAccountMap.put(ownOrgId, accounts);
                allCostAccountIds.addAll(accounts);
            }

            // In the storage-org role, each creating org is treated as a storage org. Every
            // calculation org serving it is mapped to its enabled account, and all of them are
            // checked.
            for (Long storageOrgId : priDysMap.keySet()) {
                List<Long> calOrgIds = CalOrgHelper.getCalOrgByStorageOrgUnit(storageOrgId);
                Map<Long, Long> calOrgCostAccountMap = this.initPriCalOrgSet(new HashSet<>(calOrgIds));
                storageOrgCalAccountMap.put(storageOrgId, calOrgCostAccountMap);
                allCostAccountIds.addAll(calOrgCostAccountMap.values());
            }
        }

        if (!pubDys.isEmpty()) {
            // Shared materials are checked against every enabled cost account, whatever its org.
            pubCostAccountIds = this.initPubCalOrgSet();
            allCostAccountIds.addAll(pubCostAccountIds);
        }

        // With no account or no material nothing is loaded or checked, so no error is added and no
        // refresh variable is set.
        if (!allCostAccountIds.isEmpty() && !allMaterialIds.isEmpty()) {
            for (Long costAccountId : allCostAccountIds) {
                DynamicObject period = CalPeriodHelper.getCurrentPeriod(costAccountId);
                if (period != null) {
                    this.periodCache.put(costAccountId, period);
                }
            }

            // No account has a current period, so there is nothing to compare against. The run
            // ends without errors or refresh entries.
            if (this.periodCache.isEmpty()) {
                return;
            }

            // The queries use the earliest begin date as their lower bound; each row is then held
            // to the current period of its own account. If no period has a begin date, the result
            // is null and the bookdate filter is dropped, which loads all history.
            Date earliestBeginDate = this.getEarliestBeginDate();
            // Each loader filters its rows against periodCache, so the cache must be filled first.
            // All loaders must also finish before the matching below, which only reads the key
            // sets.
            this.batchLoadCostRecord(allMaterialIds, allCostAccountIds, earliestBeginDate);
            this.batchLoadCostAdjust(allMaterialIds, allCostAccountIds, earliestBeginDate);
            if (this.isNewBalance) {
                this.batchLoadStdCostDiff(allMaterialIds, allCostAccountIds, earliestBeginDate);
                this.batchLoadDiffGroup(allMaterialIds, allCostAccountIds, earliestBeginDate);
            }

            this.batchLoadPriceProv(allMaterialIds, allCostAccountIds, earliestBeginDate);
            this.batchLoadPriceRev(allMaterialIds, allCostAccountIds, earliestBeginDate);
            // Balance rows have no bookdate, so this loader is not given the date bound. It
            // filters by the current period id instead.
            this.batchLoadBalance(allMaterialIds, allCostAccountIds);
            // Both sets hold entity ids across all roles and accounts. Because the voucher set's
            // add returns false on a repeat, each entity gets at most one voucher error.
            Set<Long> dataEntityHasDataSetCache = new HashSet<>();
            Set<Long> dataEntityHasVoucherDataSetCache = new HashSet<>();
            if (!priDysMap.isEmpty()) {
                // private materials checked as calculation organization
                for (Entry<Long, Set<ExtendedDataEntity>> entry : priDysMap.entrySet()) {
                    Long calOrgId = entry.getKey();
                    // An org with no enabled account, or whose account has no current period,
                    // skips the calculation-org check. Its owner and storage checks still run.
                    Long costAccountId = priCalOrgAccountMap.get(calOrgId);
                    if (costAccountId != null && this.periodCache.containsKey(costAccountId)) {
                        for (ExtendedDataEntity entity : entry.getValue()) {
                            DynamicObject info = entity.getDataEntity();
                            long infoId = info.getLong("id");
                            long materialId = info.getLong("masterid.id");
                            // A match needs a key whose third field equals the creating org, under
                            // that org's own account.
                            if (this.hasBizData(materialId, costAccountId, calOrgId, MaterialCalRoleEnum.CalOrg)) {
                                dataEntityHasDataSetCache.add(infoId);
                                if (this.hasVoucherData(materialId, costAccountId, calOrgId, MaterialCalRoleEnum.CalOrg)) {
                                    // This is the first loop, so the add always succeeds here. The
                                    // later loops test add's result before reporting.
                                    dataEntityHasVoucherDataSetCache.add(infoId);
                                    this.addVoucherError(entity, info);
                                }
                            }
                        }
                    }
                }

                // private materials checked as owner
                for (Entry<Long, Set<ExtendedDataEntity>> entry : priDysMap.entrySet()) {
                    Long ownOrgId = entry.getKey();
                    Set<Long> costAccounts = ownerCostAccountMap.getOrDefault(ownOrgId, Collections.emptySet());
                    for (ExtendedDataEntity entity : entry.getValue()) {
                        DynamicObject info = entity.getDataEntity();
                        long infoId = info.getLong("id");
                        long materialId = info.getLong("masterid.id");
                        for (Long ownerCostAccountId : costAccounts) {
                            // Each owner account is tried in turn. Business data under any one of
                            // them puts the entity in the data set.
                            if (this.periodCache.containsKey(ownerCostAccountId) && this.hasBizData(materialId, ownerCostAccountId, ownOrgId, MaterialCalRoleEnum.Owner)) {
                                dataEntityHasDataSetCache.add(infoId);
                                if (this.hasVoucherData(materialId, ownerCostAccountId, ownOrgId, MaterialCalRoleEnum.Owner)) {
                                    if (dataEntityHasVoucherDataSetCache.add(infoId)) {
                                        this.addVoucherError(entity, info);
                                    }
                                }
                            }
                        }
                    }
                }

                // private materials checked as storage organization
                for (Entry<Long, Set<ExtendedDataEntity>> entry : priDysMap.entrySet()) {
                    Long storageOrgId = entry.getKey();
                    Map<Long, Long> calOrgCostAccountMap = storageOrgCalAccountMap.getOrDefault(storageOrgId, Collections.emptyMap());
                    for (ExtendedDataEntity entity : entry.getValue()) {
                        DynamicObject info = entity.getDataEntity();
                        long infoId = info.getLong("id");
                        long materialId = info.getLong("masterid.id");
                        // Every calculation org serving the storage org contributes its account.
                        // The key's fifth field must equal the creating org.
                        for (Long costAccountId : calOrgCostAccountMap.values()) {
                            if (this.periodCache.containsKey(costAccountId) && this.hasBizData(materialId, costAccountId, storageOrgId, MaterialCalRoleEnum.StorageOrg)) {
                                dataEntityHasDataSetCache.add(infoId);
                                if (this.hasVoucherData(materialId, costAccountId, storageOrgId, MaterialCalRoleEnum.StorageOrg)) {
                                    if (dataEntityHasVoucherDataSetCache.add(infoId)) {
                                        this.addVoucherError(entity, info);
                                    }
                                }
                            }
                        }
                    }
                }

                // Entities with business data and no voucher in any role are refreshed. For
                // example, entity 11 with data as owner under account A and a voucher as storage
                // org under account B ends in both sets: it gets one error and no refresh.
                for (Long needRefresh : dataEntityHasDataSetCache) {
                    if (!dataEntityHasVoucherDataSetCache.contains(needRefresh)) {
                        refreshInventoryCategory.add(String.valueOf(needRefresh));
                    }
                }
            }

            if (!pubDys.isEmpty()) {
                // As in the private branch, a voucher under any account gives one error and excludes
                // the shared entity from the refresh.
                for (Long costAccountId : pubCostAccountIds) {
                    if (this.periodCache.containsKey(costAccountId)) {
                        for (ExtendedDataEntity entity : pubDys) {
                            DynamicObject info = entity.getDataEntity();
                            long materialId = info.getLong("masterid.id");
                            // A null org and role make matchKey compare only material and account,
                            // so any org fields on the document count.
                            if (this.hasBizData(materialId, costAccountId, null, null)) {
                                if (this.hasVoucherData(materialId, costAccountId, null, null)) {
                                    if (dataEntityHasVoucherDataSetCache.add(info.getLong("id"))) {
                                        this.addVoucherError(entity, info);
                                    }
                                } else {
                                    // Added per account, so an entity can be added here under one
                                    // account and gain a voucher under a later one. The removeIf
                                    // below settles that.
                                    refreshInventoryCategory.add(String.valueOf(info.getLong("id")));
                                }
                            }
                        }
                    }
                }
                // Ids are stored as strings and are parsed back to compare with the Long set.
                // Private entries already exclude vouchers, so this changes only shared ones.
                refreshInventoryCategory.removeIf((id) -> dataEntityHasVoucherDataSetCache.contains(Long.valueOf(id)));
            }

            // Without an operation option there is nowhere to pass the list, so the refresh ids
            // are dropped.
            if (!refreshInventoryCategory.isEmpty() && this.getOption() != null) {
                // Produces a JSON array of id strings, for example ["11","12"].
                this.getOption().setVariableValue("refresh_inventory_category", JSON.toJSONString(refreshInventoryCategory));
            }

        }
    }

    private void addVoucherError(ExtendedDataEntity entity, DynamicObject info) {
        // The localised template has one positional placeholder, filled with the material number.
        String title = ResManager.loadKDString("“%1$s”存在已生成凭证的单据，审核失败。", "MaterialCalInfoAuditValidator_0", "bd-assistant-opplugin", new Object[0]);
        String msg = String.format(title, info.getString("masterid.number"));
        this.addErrorMessage(entity, msg);
    }

    /**
     * Looks up bizDataKeys only; see matchKey for how org and role narrow the match.
     */
    private boolean hasBizData(long materialId, long costAccountId, Long orgId, MaterialCalRoleEnum roleType) {
        return this.matchKey(this.bizDataKeys, materialId, costAccountId, orgId, roleType);
    }

    private boolean hasVoucherData(long materialId, long costAccountId, Long orgId, MaterialCalRoleEnum roleType) {
        return this.matchKey(this.voucherDataKeys, materialId, costAccountId, orgId, roleType);
    }

    // Key layout: material#costAccount#calOrg#owner#storageOrg; the role picks which org field is compared.
    private boolean matchKey(Set<String> keySet, long materialId, long costAccountId, Long orgId, MaterialCalRoleEnum roleType) {
        // Each call scans the whole set linearly, because keys are looked up by prefix and by
        // field rather than as exact strings.
        if (keySet.isEmpty()) {
            return false;
        } else if (orgId == null) {
            // The trailing "#" keeps account 20 from matching a key that starts "100#201#" when
            // the material is 100.
            String prefix = materialId + "#" + costAccountId + "#";
            Iterator<String> keyIterator = keySet.iterator();

            String key;
            do {
                if (!keyIterator.hasNext()) {
                    return false;
                }

                key = keyIterator.next();
            } while(!key.startsWith(prefix));

            return true;
        } else {
            String key;
            Iterator<String> keyIterator;
            // For the calculation-org role, the key must match on material and account, and field
            // 2 must equal orgId. The Long is unboxed for the comparison.
            if (MaterialCalRoleEnum.CalOrg == roleType) {
                keyIterator = keySet.iterator();

                do {
                    if (!keyIterator.hasNext()) {
                        return false;
                    }

                    key = keyIterator.next();
                } while(!key.startsWith(materialId + "#" + costAccountId + "#") || this.getField(key, 2) != orgId);

                return true;
            } else if (MaterialCalRoleEnum.Owner == roleType) {
                keyIterator = keySet.iterator();

                do {
                    if (!keyIterator.hasNext()) {
                        return false;
                    }

                    key = keyIterator.next();
                } while(!key.startsWith(materialId + "#" + costAccountId + "#") || this.getField(key, 3) != orgId);

                return true;
            } else if (MaterialCalRoleEnum.StorageOrg == roleType) {
                keyIterator = keySet.iterator();

                do {
                    if (!keyIterator.hasNext()) {
                        return false;
                    }

                    key = keyIterator.next();
                } while(!key.startsWith(materialId + "#" + costAccountId + "#") || this.getField(key, 4) != orgId);

                return true;
            } else {
                // A non-null org with any other role never matches.
                return false;
            }
        }
    }

    private long getField(String key, int idx) {
        // Splits on "#". For "100#20#5#6#7", idx 2 gives 5.
        String[] parts = key.split("#");
        if (idx < parts.length) {
            try {
                return Long.parseLong(parts[idx]);
            } catch (NumberFormatException e) {
                // Both a non-numeric field and an index past the end give -1, so such a key
                // matches only an orgId of -1.
                return -1L;
            }
        } else {
            return -1L;
        }
    }

    private void batchLoadCostRecord(Set<Long> materialIds, Set<Long> costAccountIds, Date earliestBeginDate) {
        // A single query covers all materials times all accounts. The per-account period rule is
        // applied row by row below.
        QFilter q = (new QFilter("entry.material", "in", materialIds)).and("costaccount.id", "in", costAccountIds);
        if (earliestBeginDate != null) {
            q.and("bookdate", ">=", earliestBeginDate);
        }

        // The first argument tags the query with this class and the loader name. bookdate is
        // selected only for isBeforeCurrentPeriod.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#batchCR", "cal_costrecord_subentity", "entry.material,costaccount.id,calorg.id,entry.owner,storageorgunit.id,isvoucher,bookdate", q.toArray(), null);
        Throwable primaryError = null;

        try {
            while(ds.hasNext()) {
                Row row = ds.next();
                // The earliest begin date in the filter can still let in rows that fall before the
                // later current period of another account. Those rows are dropped here.
                if (this.isBeforeCurrentPeriod(row)) {
                    continue;
                }
                String key = this.buildOrgKey(row.getLong("entry.material"), row.getLong("costaccount.id"), row.getLong("calorg.id"), row.getLong("entry.owner"), row.getLong("storageorgunit.id"));
                this.bizDataKeys.add(key);
                // For cost records, the voucher state comes from the document's own isvoucher
                // column.
                if (this.isVoucherGenerated(row, "isvoucher")) {
                    this.voucherDataKeys.add(key);
                }
            }
        } catch (Throwable error) {
            // The error is kept so that a failure in close() is attached as suppressed instead of
            // replacing it.
            primaryError = error;
            throw error;
        } finally {
            // The DataSet is closed on both the normal and the failing path.
            if (ds != null) {
                if (primaryError != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

    }

    private void batchLoadCostAdjust(Set<Long> materialIds, Set<Long> costAccountIds, Date earliestBeginDate) {
        // Cost adjustments keep material, owner and storage org on the entry, under entryentity.
        QFilter q = (new QFilter("entryentity.material", "in", materialIds)).and("costaccount.id", "in", costAccountIds);
        if (earliestBeginDate != null) {
            q.and("bookdate", ">=", earliestBeginDate);
        }

        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#batchCA", "cal_costadjust_subentity", "entryentity.material,costaccount.id,calorg.id,entryentity.owner,entryentity.storageorgunit,isvoucher,bookdate", q.toArray(), null);
        Throwable primaryError = null;

        try {
            while(ds.hasNext()) {
                Row row = ds.next();
                if (this.isBeforeCurrentPeriod(row)) {
                    continue;
                }
                // The storage org is read from the entry rather than the header, unlike the cost
                // record.
                String key = this.buildOrgKey(row.getLong("entryentity.material"), row.getLong("costaccount.id"), row.getLong("calorg.id"), row.getLong("entryentity.owner"), row.getLong("entryentity.storageorgunit"));
                this.bizDataKeys.add(key);
                if (this.isVoucherGenerated(row, "isvoucher")) {
                    this.voucherDataKeys.add(key);
                }
            }
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (ds != null) {
                if (primaryError != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

    }

    private void batchLoadStdCostDiff(Set<Long> materialIds, Set<Long> costAccountIds, Date earliestBeginDate) {
        // Loaded only when isNewBalance is set. It uses the same entry-level fields as the
        // adjustment.
        QFilter q = (new QFilter("entryentity.material", "in", materialIds)).and("costaccount.id", "in", costAccountIds);
        if (earliestBeginDate != null) {
            q.and("bookdate", ">=", earliestBeginDate);
        }

        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#batchSCD", "cal_stdcostdiffbill", "entryentity.material,costaccount.id,calorg.id,entryentity.owner,entryentity.storageorgunit,isvoucher,bookdate", q.toArray(), null);
        Throwable primaryError = null;

        try {
            while(ds.hasNext()) {
                Row row = ds.next();
                if (this.isBeforeCurrentPeriod(row)) {
                    continue;
                }
                String key = this.buildOrgKey(row.getLong("entryentity.material"), row.getLong("costaccount.id"), row.getLong("calorg.id"), row.getLong("entryentity.owner"), row.getLong("entryentity.storageorgunit"));
                this.bizDataKeys.add(key);
                if (this.isVoucherGenerated(row, "isvoucher")) {
                    this.voucherDataKeys.add(key);
                }
            }
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (ds != null) {
                if (primaryError != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

    }

    private void batchLoadDiffGroup(Set<Long> materialIds, Set<Long> costAccountIds, Date earliestBeginDate) {
        // Difference group bills keep material, owner and storage org on the header.
        QFilter q = (new QFilter("material", "in", materialIds)).and("costaccount.id", "in", costAccountIds);
        if (earliestBeginDate != null) {
            q.and("bookdate", ">=", earliestBeginDate);
        }

        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#batchDG", "cal_costdiffgroupbill", "material,costaccount.id,calorg.id,owner.id,storageorgunit.id,isvoucher,bookdate", q.toArray(), null);
        Throwable primaryError = null;

        try {
            while(ds.hasNext()) {
                Row row = ds.next();
                if (this.isBeforeCurrentPeriod(row)) {
                    continue;
                }
                // The owner and storage org are read as reference ids.
                String key = this.buildOrgKey(row.getLong("material"), row.getLong("costaccount.id"), row.getLong("calorg.id"), row.getLong("owner.id"), row.getLong("storageorgunit.id"));
                this.bizDataKeys.add(key);
                if (this.isVoucherGenerated(row, "isvoucher")) {
                    this.voucherDataKeys.add(key);
                }
            }
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (ds != null) {
                if (primaryError != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

    }

    private void batchLoadPriceProv(Set<Long> materialIds, Set<Long> costAccountIds, Date earliestBeginDate) {
        QFilter q = (new QFilter("entry.material", "in", materialIds)).and("costaccount.id", "in", costAccountIds);
        if (earliestBeginDate != null) {
            q.and("bookdate", ">=", earliestBeginDate);
        }

        // Maps a bill id to the keys of all its rows. A voucher for the bill marks every one of them.
        Map<Long, Set<String>> idToOrgKey = new HashMap<>();
        // Price bills are read without an isvoucher column. Their voucher state comes only from
        // the tracker lookup after the loop.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#batchPP", "cal_price_provbill", "id,entry.material,costaccount.id,org.id,entry.owner,entry.storageorgunit,bookdate", q.toArray(), null);
        Throwable primaryError = null;

        try {
            while(ds.hasNext()) {
                Row row = ds.next();
                if (this.isBeforeCurrentPeriod(row)) {
                    continue;
                }
                // The org.id field fills the calculation-org slot of the key.
                String key = this.buildOrgKey(row.getLong("entry.material"), row.getLong("costaccount.id"), row.getLong("org.id"), row.getLong("entry.owner"), row.getLong("entry.storageorgunit"));
                this.bizDataKeys.add(key);
                // Only rows in the current period are recorded, so a voucher on the bill marks
                // only those rows' keys.
                idToOrgKey.computeIfAbsent(row.getLong("id"), (k) -> new HashSet<>()).add(key);
            }
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (ds != null) {
                if (primaryError != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        // This runs after the DataSet is closed, and every bill id gathered is checked.
        this.batchCheckDapVoucher(idToOrgKey);
    }

    private void batchLoadPriceRev(Set<Long> materialIds, Set<Long> costAccountIds, Date earliestBeginDate) {
        QFilter q = (new QFilter("entry.material", "in", materialIds)).and("costaccount.id", "in", costAccountIds);
        if (earliestBeginDate != null) {
            q.and("bookdate", ">=", earliestBeginDate);
        }

        // Same as the provisional price bill, but for price revision bills. Vouchers are found the
        // same way.
        Map<Long, Set<String>> idToOrgKey = new HashMap<>();
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#batchPR", "cal_price_revbill", "id,entry.material,costaccount.id,org.id,entry.owner,entry.storageorgunit,bookdate", q.toArray(), null);
        Throwable primaryError = null;

        try {
            while(ds.hasNext()) {
                Row row = ds.next();
                if (this.isBeforeCurrentPeriod(row)) {
                    continue;
                }
                String key = this.buildOrgKey(row.getLong("entry.material"), row.getLong("costaccount.id"), row.getLong("org.id"), row.getLong("entry.owner"), row.getLong("entry.storageorgunit"));
                this.bizDataKeys.add(key);
                idToOrgKey.computeIfAbsent(row.getLong("id"), (k) -> new HashSet<>()).add(key);
            }
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (ds != null) {
                if (primaryError != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        this.batchCheckDapVoucher(idToOrgKey);
    }

    private void batchLoadBalance(Set<Long> materialIds, Set<Long> costAccountIds) {
        Set<Long> periodIds = new HashSet<>();
        // Collects the id of each cached current period to narrow the balance query.
        Iterator<Entry<Long, DynamicObject>> periodIterator = this.periodCache.entrySet().iterator();

        while(periodIterator.hasNext()) {
            Entry<Long, DynamicObject> entry = periodIterator.next();
            periodIds.add(entry.getValue().getLong("id"));
        }

        if (periodIds.isEmpty()) {
            return;
        }

        // The isNewBalance flag picks which balance entity holds the rows.
        String entity = this.isNewBalance ? "cal_bal" : "cal_balance";
        QFilter q = (new QFilter("material", "in", materialIds)).and("costaccount.id", "in", costAccountIds).and("periodid", "in", periodIds);
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#batchBal", entity, "material,costaccount.id,calorg.id,owner.id,storageorgunit.id,periodid", q.toArray(), null);
        Throwable primaryError = null;

        try {
            while(ds.hasNext()) {
                Row row = ds.next();
                // Only the balance of its own account's current period counts.
                DynamicObject period = this.periodCache.get(row.getLong("costaccount.id"));
                // The period-id filter admits the current period of any account. This check keeps
                // a row only when the period belongs to that row's own account.
                if (period == null || period.getLong("id") != row.getLong("periodid")) {
                    continue;
                }
                String key = this.buildOrgKey(row.getLong("material"), row.getLong("costaccount.id"), row.getLong("calorg.id"), row.getLong("owner.id"), row.getLong("storageorgunit.id"));
                // A balance alone marks business data but never a voucher.
                this.bizDataKeys.add(key);
            }
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (ds != null) {
                if (primaryError != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

    }

    private void batchCheckDapVoucher(Map<Long, Set<String>> idToOrgKey) {
        if (!idToOrgKey.isEmpty()) {
            // Sends bill ids in chunks of inBatchSize. For example, 2500 ids with a size of 1000
            // become queries of 1000, 1000 and 500.
            Set<Long> batch = new HashSet<>(this.inBatchSize);
            Iterator<Entry<Long, Set<String>>> entryIterator = idToOrgKey.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Entry<Long, Set<String>> entry = entryIterator.next();
                batch.add(entry.getKey());
                if (batch.size() >= this.inBatchSize) {
                    this.markDapVoucher(batch, idToOrgKey);
                    // The same set is reused after each full chunk is sent.
                    batch.clear();
                }
            }

            if (!batch.isEmpty()) {
                this.markDapVoucher(batch, idToOrgKey);
            }

        }
    }

    private void markDapVoucher(Set<Long> billIds, Map<Long, Set<String>> idToOrgKey) {
        // Any tracker row whose sourcebillid is in the chunk counts as a voucher for that bill.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#dap", "ai_daptracker", "sourcebillid", new QFilter[]{new QFilter("sourcebillid", "in", billIds)}, null);
        Throwable primaryError = null;

        try {
            while(ds.hasNext()) {
                Long billId = ds.next().getLong("sourcebillid");
                // A bill id returned by the tracker but not in the map is ignored.
                Set<String> orgKeys = idToOrgKey.get(billId);
                if (orgKeys != null) {
                    this.voucherDataKeys.addAll(orgKeys);
                }
            }
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (ds != null) {
                if (primaryError != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

    }

    private String buildOrgKey(long materialId, long costAccountId, long calorgId, long ownerId, long storageOrgId) {
        // For example, material 100, account 20, calculation org 5, owner 6 and storage org 7 give
        // "100#20#5#6#7". matchKey relies on this field order.
        return materialId + "#" + costAccountId + "#" + calorgId + "#" + ownerId + "#" + storageOrgId;
    }

    /**
     * Whether the row was booked before the current period of its own cost account. An account
     * without a current period, or whose period has no begin date, keeps all its rows.
     */
    private boolean isBeforeCurrentPeriod(Row row) {
        DynamicObject period = this.periodCache.get(row.getLong("costaccount.id"));
        Date beginDate = period == null ? null : period.getDate("begindate");
        // The comparison is strict, so a row booked on the begin date itself is kept.
        return beginDate != null && row.getDate("bookdate").before(beginDate);
    }

    // Accepts "1", "2" or "true" as a generated voucher flag.
    private boolean isVoucherGenerated(Row row, String fieldName) {
        try {
            // Any error in reading or converting the field is treated as no voucher.
            Object val = row.get(fieldName);
            if (val == null) {
                return false;
            } else {
                String str = val.toString().trim();
                // Whitespace is trimmed, and "true" is matched regardless of case.
                return "1".equals(str) || "2".equals(str) || "true".equalsIgnoreCase(str);
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gives the lower bound for the dated queries. Given two accounts whose periods begin at
     * different dates, it returns the earlier one, so the queries cover both periods.
     */
    private Date getEarliestBeginDate() {
        Date earliest = null;
        Iterator<DynamicObject> periodIterator = this.periodCache.values().iterator();

        while(periodIterator.hasNext()) {
            DynamicObject period = periodIterator.next();
            Date beginDate = period.getDate("begindate");
            // Periods without a begin date are skipped. If none has one, null is returned and the
            // dated queries load all history.
            if (beginDate != null && (earliest == null || beginDate.before(earliest))) {
                earliest = beginDate;
            }
        }

        return earliest;
    }

    private Set<Long> initPubCalOrgSet() {
        Set<Long> accountIdSet = new HashSet<>();
        // Only the enable flag filters the accounts, so every enabled account is returned,
        // whatever org it belongs to.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#initPub", "cal_bd_costaccount", "id", new QFilter[]{new QFilter("enable", "=", true)}, null);
        Throwable primaryError = null;

        try {
            while(ds.hasNext()) {
                accountIdSet.add(ds.next().getLong("id"));
            }
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (ds != null) {
                if (primaryError != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        return accountIdSet;
    }

    private Map<Long, Long> initPriCalOrgSet(Set<Long> asCalOrgSet) {
        // Keyed by calculation org, one account per org.
        Map<Long, Long> asCalOrgAccountMap = new HashMap<>(asCalOrgSet.size());
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#initPri", "cal_bd_costaccount", "id,calorg.id", new QFilter[]{new QFilter("calorg.id", "in", asCalOrgSet), new QFilter("enable", "=", true)}, null);
        Throwable primaryError = null;

        try {
            while(ds.hasNext()) {
                Row row = ds.next();
                // If an org has several enabled accounts, the last row read replaces the earlier
                // ones, so only one account is checked for that org.
                asCalOrgAccountMap.put(row.getLong("calorg.id"), row.getLong("id"));
            }
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (ds != null) {
                if (primaryError != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        return asCalOrgAccountMap;
    }
}
