/*
 * Stand-in for the host platform's batch import plug-in base, not its code: the import service
 * (importData) runs beforeSave, then save with the rows left, on the in-memory store.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

public abstract class BatchImportPlugin {
    protected ImportContext ctx;

    /** For the host: the entity imported into and the import options. */
    public void setContext(ImportContext context) {
        this.ctx = context;
    }

    /** For the host: imports the rows into the context's entity. */
    public ApiResult importData(List<ImportBillData> rows, ImportLogger logger) {
        List<ImportBillData> left = new ArrayList<>(rows);
        beforeSave(left, logger);
        return save(left, logger);
    }

    /** A choice per top-level field of the entity's stored rows. */
    public List<ComboItem> getOverrideFieldsConfig() {
        Set<String> fields = new LinkedHashSet<>();
        for (DynamicObject row : Store.rows(ctx.getEntityName())) {
            fields.addAll(row.getValues().keySet());
        }
        List<ComboItem> items = new ArrayList<>();
        fields.forEach(field -> items.add(new ComboItem(field)));
        return items;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Stores each row: the stored row with the same id is updated field by field, else it is added. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        int stored = 0;
        for (ImportBillData rowdata : rowdatas) {
            try {
                DynamicObject row = Store.link(Store.fromJson(ctx.getEntityName(), rowdata.getData()));
                DynamicObject existing = BusinessDataServiceHelper.loadSingle(row.getPkValue(), ctx.getEntityName());
                if (existing != null) {
                    existing.getValues().putAll(row.getValues());
                    row = existing;
                }
                Store.save(row);
                stored++;
            } catch (RuntimeException e) {
                logger.log(rowdata.getStartIndex(), e.getMessage()).fail();
            }
        }
        return new ApiResult(stored == rowdatas.size(), stored + " row(s) stored");
    }
}
