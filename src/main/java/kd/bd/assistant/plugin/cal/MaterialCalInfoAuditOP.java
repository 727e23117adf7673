/*
 * Runs the audit operation for material calculation info and is gated by one switch,
 * CalMServiceUtils.refreshCalInventoryCategory(). When that switch is on, onAddValidators adds one
 * of two audit validators, chosen by check_materialCalInfo_mode(). After the transaction,
 * afterExecuteOperationTransaction reads the operation option variable
 * "refresh_inventory_category", a JSON set of id strings, and hands the ids as Longs to
 * CalMServiceHelper.materialCategoryChangedRefreshCalData. When the switch is off, neither step
 * runs.
 */
package kd.bd.assistant.plugin.cal;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.Set;

import kd.bd.assistant.cal.CalMServiceHelper;
import kd.bd.assistant.cal.CalMServiceUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class MaterialCalInfoAuditOP extends AbstractOperationServicePlugIn {
    private static final Log LOG = LogFactory.getLog(MaterialCalInfoAuditOP.class);

    /**
     * Loads the master data and organization/group fields so the validators can read them from the
     * loaded entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("masterid");
        e.getFieldKeys().add("masterid.id");
        e.getFieldKeys().add("masterid.number");
        e.getFieldKeys().add("masterid.name");
        e.getFieldKeys().add("createorg.id");
        e.getFieldKeys().add("group.id");
        e.getFieldKeys().add("ctrlstrategy");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        if (CalMServiceUtils.refreshCalInventoryCategory()) {
            // true selects the V2 validator and false the original one, so exactly one validator
            // is added while the switch is on.
            boolean useV2 = CalMServiceUtils.check_materialCalInfo_mode();
            if (useV2) {
                e.addValidator(new MaterialCalInfoAuditValidatorV2());
            } else {
                e.addValidator(new MaterialCalInfoAuditValidator());
            }
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // All three checks must pass: the switch is on, the option holds the variable, and its
        // value is not empty. Otherwise no refresh is triggered.
        if (CalMServiceUtils.refreshCalInventoryCategory() && this.getOption().containsVariable("refresh_inventory_category") && StringUtils.isNotEmpty(this.getOption().getVariableValue("refresh_inventory_category"))) {
            String variableValue = this.getOption().getVariableValue("refresh_inventory_category");
            // The value must be a JSON array of numeric strings, for example ["101","202"], which
            // gives {101L, 202L}. Duplicate ids collapse in the set, and a non-numeric entry makes
            // Long.parseLong throw.
            Set<String> idStrs = JSON.parseObject(variableValue, Set.class);
            Set<Long> materialCalInfoIdSet = new HashSet<>(idStrs.size());

            for (String idStr : idStrs) {
                materialCalInfoIdSet.add(Long.parseLong(idStr));
            }

            CalMServiceHelper.materialCategoryChangedRefreshCalData(materialCalInfoIdSet);
        }

    }
}
