/*
 * Converts selected bank-address records into financial-institution records of type bd_finorginfo
 * when the operation's transaction begins. onPreparePropertys makes sure every copied field is
 * loaded, and onAddValidators registers FinOrgResInValidator so that it runs before the
 * transaction. getFinOrgInfo finds the existing records already linked to each bank address
 * through bebank. beginOperationTransaction updates each of those records, or creates one when
 * none exists, and saves them all in one batch. It then writes a business log entry with the
 * number of records saved.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bd.assistant.helper.BizLogHelper;
import kd.bd.assistant.plugin.helper.BankCateHelper;
import kd.bd.assistant.plugin.helper.FinOperateServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 将银行地址资料转换为金融机构资料
 */
public class FinOrgResInOp extends AbstractOperationServicePlugIn {
    /**
     * Resource project name used to look up the localized log texts through ResManager.
     */
    public static final String BOS_BD_OPPLUGIN = "bos-bd-opplugin";

    /**
     * Lists every source field that beginOperationTransaction reads, so that the data entities
     * carry them. A field copied below but missing here would arrive unloaded.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("name");
        fieldKeys.add("name_eng");
        // 所在国家
        fieldKeys.add("country");
        // 省份
        fieldKeys.add("province");
        // 城市
        fieldKeys.add("city");
        // 详细地址
        fieldKeys.add("address");
        fieldKeys.add("telephone");
        fieldKeys.add("fax");
        fieldKeys.add("union_number");
        fieldKeys.add("swift_code");
        fieldKeys.add("routingnum");
        fieldKeys.add("other_code");
        // 英文地址
        fieldKeys.add("address_eng");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FinOrgResInValidator());
    }

    /**
     * Timestamps and the user id are taken once, so every record in the batch gets the same
     * modifier and modify time.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Date currTime = new Date();
        String userId = RequestContext.get().getUserId();
        final List<DynamicObject> saveList = new ArrayList<>(10);
        DynamicObject[] eDataEntities = e.getDataEntities();
        Map<Long, List<DynamicObject>> finOrgInfoMap = getFinOrgInfo(eDataEntities);
        for (DynamicObject data : eDataEntities) {
            // getOrDefault hands back a fresh list that is not stored in the map, so a new record
            // added to it stays local to this source entity.
            List<DynamicObject> finOrgInfos = finOrgInfoMap.getOrDefault(data.getLong("id"), new ArrayList<>(2));
            if (finOrgInfos.isEmpty()) {
                // 没有对应的金融机构资料时新建一条
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("bd_finorginfo");
                finOrgInfos.add(new DynamicObject(entityType));
            }
            // Every existing record linked to the same bank address is overwritten with identical
            // values, so two linked records stay in step.
            for (DynamicObject finOrgInfo : finOrgInfos) {
                String unionNumber = data.getString("union_number");
                String name = data.getString("name");
                // The bank category is matched by name and union number. When nothing matches,
                // bank_cate and logo keep whatever an existing record already held, and stay unset
                // on a new one.
                DynamicObject bankCate = BankCateHelper.findBankCate(name, unionNumber);
                if (bankCate != null) {
                    finOrgInfo.set("bank_cate", bankCate);
                    finOrgInfo.set("logo", bankCate.getString("logo"));
                }
                // Type "0" is the same condition getFinOrgInfo filters on, so records written here
                // are found and updated, not duplicated, on the next import.
                QFilter bankFinOrgTypeFilter = new QFilter("type", "=", "0");
                DynamicObject bankType = BusinessDataServiceHelper.loadSingleFromCache("bd_finorgtype", "id,type", new QFilter[] { bankFinOrgTypeFilter });
                finOrgInfo.set("finorgtype", bankType);
                // 名称
                finOrgInfo.set("name", data.getLocaleString("name").getLocaleValue());
                // 英文名称
                finOrgInfo.set("name_eng", data.getString("name_eng"));
                // 详细地址
                finOrgInfo.set("address", data.getString("address"));
                // 电话
                finOrgInfo.set("telephone", data.getString("telephone"));
                // 传真
                finOrgInfo.set("fax", data.getString("fax"));
                // 联行号
                finOrgInfo.set("union_number", data.getString("union_number"));
                // SWIFT码
                finOrgInfo.set("swift_code", data.getString("swift_code"));
                // 清算代码
                finOrgInfo.set("routingnum", data.getString("routingnum"));
                // 英文地址
                finOrgInfo.set("address_eng", data.getString("address_eng"));
                // 其他编码
                finOrgInfo.set("other_code", data.getString("other_code"));
                // 所在国家
                finOrgInfo.set("country", data.getDynamicObject("country"));
                // 省份
                finOrgInfo.set("province", data.getDynamicObject("province"));
                // 城市
                finOrgInfo.set("city", data.getDynamicObject("city"));
                // This link back to the source is the key getFinOrgInfo groups on.
                finOrgInfo.set("bebank", data);
                // Creator, create time and enable time are filled only when empty, so they record
                // the first import. Modifier and modify time are refreshed on every run.
                finOrgInfo.set("creator", finOrgInfo.get("creator") == null ? userId : finOrgInfo.get("creator"));
                finOrgInfo.set("createtime", finOrgInfo.get("createtime") == null ? currTime : finOrgInfo.get("createtime"));
                finOrgInfo.set("modifier", userId);
                finOrgInfo.set("modifytime", currTime);
                finOrgInfo.set("enable", "1");
                finOrgInfo.set("enable_time", finOrgInfo.get("enable_time") == null ? currTime : finOrgInfo.get("enable_time"));
                finOrgInfo.set("status", "C");
                finOrgInfo.set("parent", null);
                saveList.add(finOrgInfo);
            }
        }
        // A single save covers the whole batch. For example, three sources where one already has
        // two linked records give four entities here, and if all of them save, the log reports 4.
        OperationResult opRes = FinOperateServiceHelper.execOperate("save", "bd_finorginfo", saveList.toArray(new DynamicObject[0]), OperateOption.create());
        String logMsg = String.format(ResManager.loadKDString("共%d条资源引入成功。", "FinOrgResInOp_0", BOS_BD_OPPLUGIN), opRes.getSuccessPkIds().size());
        // The log is written against bd_finorginfo under the current request's organization.
        BizLogHelper.addLog(null, "bd_finorginfo", ResManager.loadKDString("资源引入", "FinOrgResInOp_1", BOS_BD_OPPLUGIN), logMsg, RequestContext.get().getOrgId());
    }

    /**
     * @param eDataEntities 传输过来的值
     * @return key银行地址id，value金融组织资料列表
     */
    private Map<Long, List<DynamicObject>> getFinOrgInfo(DynamicObject[] eDataEntities) {
        // The map is sized by the number of source entities.
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(eDataEntities.length);
        // One query loads every type "0" record whose bebank is among the source ids, rather than
        // querying once per source.
        Map<Object, DynamicObject> finOrgInfoMap = BusinessDataServiceHelper.loadFromCache("bd_finorginfo", new QFilter[] {
                new QFilter("bebank", "in", Stream.of(eDataEntities).map(b -> b.getLong("id")).collect(Collectors.toSet()))
                        .and("finorgtype.type", "=", "0") });
        if (finOrgInfoMap != null && !finOrgInfoMap.isEmpty()) {
            for (DynamicObject finOrg : finOrgInfoMap.values()) {
                // Records sharing a bank address accumulate in one list, so a list can hold
                // several records.
                long beBankId = finOrg.getDynamicObject("bebank").getLong("id");
                List<DynamicObject> finOrgList = resultMap.getOrDefault(beBankId, new ArrayList<>(2));
                finOrgList.add(finOrg);
                resultMap.put(beBankId, finOrgList);
            }
        }
        return resultMap;
    }
}
