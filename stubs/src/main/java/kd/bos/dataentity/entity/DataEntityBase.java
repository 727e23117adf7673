/*
 * Stand-in for the host platform's data entity base, not its code: what the project calls of it.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
