/*
 * Operation plugin for bd_project that keeps the project tree's isleaf flags consistent and fills
 * in default organization fields. onPreparePropertys loads the parent, leaf and organization
 * fields the handlers need, and onAddValidators adds ProjectValidator. beginOperationTransaction
 * dispatches on the operation key. On submit it defaults empty organization fields, on audit it
 * marks the parent as non-leaf, and on delete it marks a parent as leaf once all of its children
 * are being removed.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * bd_project 项目 操作插件
 */
public class ProjectOp extends AbstractOperationServicePlugIn {
    /**
     * The leaf flag is written as the characters '0' and '1' but read back with getBoolean.
     */
    private static final String ISLEAF = "isleaf";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 上级项目
        e.getFieldKeys().add("parent");
        // 长编码
        e.getFieldKeys().add("longnumber");
        // 全名
        e.getFieldKeys().add("fullname");
        // 是否底级
        e.getFieldKeys().add(ISLEAF);
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("pmascreateorg");
        // 管理部门
        e.getFieldKeys().add("department");
        // 创建组织
        e.getFieldKeys().add("createorg");
        // 云
        e.getFieldKeys().add("systemtypebase");
        // 预置数据
        e.getFieldKeys().add("issys");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 调用父类
        super.onAddValidators(e);
        e.addValidator(new ProjectValidator());
    }

    /**
     * Operation keys other than submit, audit and delete pass through unchanged.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
        case "submit":
            for (DynamicObject obj : dataEntities) {
                // Both pmascreateorg and department fall back to the creating organization, and
                // only when they are empty.
                if (obj.getDynamicObject("pmascreateorg") == null) {
                    obj.set("pmascreateorg", obj.getDynamicObject("createorg"));
                }
                if (obj.getDynamicObject("department") == null) {
                    obj.set("department", obj.getDynamicObject("createorg"));
                }
            }
            break;
        case "audit":
            for (DynamicObject obj : dataEntities) {
                // Each audited project is handled separately, so a batch reloads and may save each
                // parent once per child.
                updateParentPro(obj);
            }
            break;
        case "delete":
            batchDeleteOperate(dataEntities);
            break;
        default:
            break;
        }
    }

    /**
     * Groups the deleted projects by parent id, then counts each parent's stored children. A
     * parent becomes a leaf when the batch holds as many of its children as storage returns. For
     * example, if parent P has stored children {A, B}, deleting A and B gives 2 == 2 and P is set
     * to '1', while deleting only A gives 1 vs 2 and leaves P unchanged.
     */
    protected void batchDeleteOperate(DynamicObject[] dataEntities) {
        Map<Object, Set<Object>> fatherMap = new HashMap<>(16);
        for (DynamicObject entry : dataEntities) {
            DynamicObject parent = entry.getDynamicObject("parent");
            if (parent != null) {
                if (fatherMap.containsKey(parent.getPkValue())) {
                    fatherMap.get(parent.getPkValue()).add(entry.getPkValue());
                } else {
                    Set<Object> children = new HashSet<>(16);
                    children.add(entry.getPkValue());
                    fatherMap.put(parent.getPkValue(), children);
                }
            }
        }
        // 查询出父节点下所有的子节点
        Map<Object, Set<Object>> fatherMapDb = new HashMap<>(16);
        Set<Long> parentIds = new HashSet<>(16);
        for (Object parentId : fatherMap.keySet()) {
            // Primary keys are turned into Long through their text form, so the query assumes
            // numeric ids.
            parentIds.add(Long.valueOf(parentId.toString()));
        }
        if (parentIds.size() > 0) {
            QFilter qFilter = new QFilter("parent", "in", parentIds);
            // Only id and parent are loaded, which is enough to group the children by parent.
            DynamicObject[] children = BusinessDataServiceHelper.load("bd_project", "id,parent", new QFilter[] { qFilter });
            for (Object parentId : fatherMap.keySet()) {
                // Matching uses equals on primary-key objects, so the child's parent key must have
                // the same type as the batch's key.
                Set<Object> proIds =
                        Arrays.stream(children).filter(child -> child.getDynamicObject("parent").getPkValue().equals(parentId)).map(DataEntityBase::getPkValue)
                                .collect(Collectors.toSet());
                fatherMapDb.put(parentId, proIds);
            }
        }
        // 子节点全部删除的父节点改为底级
        Set<Long> parentSet = new HashSet<>(16);
        for (Map.Entry<Object, Set<Object>> entry : fatherMap.entrySet()) {
            Object parentId = entry.getKey();
            if (fatherMapDb.get(parentId) == null) {
                continue;
            }
            if (entry.getValue().size() == fatherMapDb.get(parentId).size()) {
                parentSet.add(Long.valueOf(parentId.toString()));
            }
        }
        if (parentSet.isEmpty()) {
            return;
        }
        // The parents are reloaded in full before the flag is changed, so the save writes complete
        // records.
        DynamicObject[] parents = BusinessDataServiceHelper.load(parentSet.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("bd_project"));
        for (DynamicObject parent : parents) {
            parent.set(ISLEAF, '1');
        }
        SaveServiceHelper.save(parents);
    }

    /**
     * Called on audit. It reloads the parent and saves it only when it is still flagged as a leaf,
     * which avoids writing a parent that is already non-leaf.
     */
    private void updateParentPro(DynamicObject obj) {
        DynamicObject parent = (DynamicObject)obj.get("parent");
        if (parent != null) {
            DynamicObject parentPro = BusinessDataServiceHelper.loadSingle(parent.getPkValue(), "bd_project");
            if (parentPro != null) {
                boolean isLeaf = parentPro.getBoolean(ISLEAF);
                if (isLeaf) {
                    parentPro.set(ISLEAF, '0');
                    SaveServiceHelper.save(new DynamicObject[] { parentPro });
                }
            }
        }
    }
}
