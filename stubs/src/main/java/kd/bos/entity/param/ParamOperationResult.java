/*
 * Stand-in for the host platform's parameter save result, not its code.
 */
package kd.bos.entity.param;

public class ParamOperationResult {
    private final boolean success;
    private final String messeage;

    public ParamOperationResult(boolean success, String messeage) {
        this.success = success;
        this.messeage = messeage;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMesseage() {
        return messeage;
    }
}
