/*
 * Names the three organization roles checked when material accounting information is validated.
 */
package kd.bd.assistant.cal;

/**
 * 物料核算信息校验时组织所担任的角色：成本核算组织、货主、库存组织
 */
public enum MaterialCalRoleEnum {
    CalOrg, Owner, StorageOrg
}
