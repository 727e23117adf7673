/*
 * Assigns a version number to each disclaimer configuration that is being saved for the first
 * time. onPreparePropertys asks for the fields the calculation uses. beginOperationTransaction
 * handles each entity not yet in the database. It finds stored configurations with the same bill
 * entity number and language, and also the same param for the sensitive-parameter-change bill. It
 * then sets version to the highest stored version plus one, or to 1 when none exist.
 */
package kd.bd.assistant.opplugin.disclaimer;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 免责声明配置表操作插件，用于计算版本
 */
public class DisclaimerConfigSaveOP extends AbstractOperationServicePlugIn {

    /**
     * Registers the fields that the version calculation reads and writes, so the platform loads
     * them with each entity.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billentity");
        fieldKeys.add("number");
        fieldKeys.add("param");
        fieldKeys.add("version");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        for (DynamicObject dataEntity : dataEntities) {
            boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase();
            // Only new records get a version here. A record that was read from the database is
            // saved again with the version it already has.
            if (fromDatabase == false) {
                DynamicObject billEntity = dataEntity.getDynamicObject("billentity");

                String billNumber = billEntity.getString("number");
                String language = dataEntity.getString("language");

                QFilter qFilter = new QFilter("billentity.number", "=", billNumber);
                qFilter.and("language", "=", language);

                // 敏感参数变更的时候，需要过滤同一类参数
                if ("bd_sensitiveparam_change".equals(billNumber)) {
                    String param = dataEntity.getString("param");
                    qFilter.and("param", "=", param);
                }

                int version = 1;
                Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache("bd_disclaimer_config", "id,version",
                        qFilter.toArray(), "version desc");
                if (!configMap.isEmpty()) {
                    // The query sorts by version descending, and the first entry is taken as the
                    // highest; e.g. stored versions 1, 2 and 3 give a new version of 4.
                    version = configMap.values().stream().findFirst().get().getInt("version") + 1;
                }
                dataEntity.set("version", version);
            }
        }
    }

}
