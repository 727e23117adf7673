/*
 * Each switch reads its own system property on every call, so nothing is cached and a changed
 * property is seen on the next call.
 */
package kd.bd.assistant.cal;

/**
 * 成本核算开关，各自读取系统属性
 */
public class CalMServiceUtils {

    /**
     * 审核物料核算信息时是否校验并刷新存货类别，系统属性 cal.refreshCalInventoryCategory，默认 true
     */
    public static boolean refreshCalInventoryCategory() {
        return Boolean.parseBoolean(System.getProperty("cal.refreshCalInventoryCategory", "true"));
    }

    /**
     * 校验模式，系统属性 cal.check_materialCalInfo_mode：false（默认）逐条查询，true 批量查询（V2）
     */
    public static boolean check_materialCalInfo_mode() {
        return Boolean.parseBoolean(System.getProperty("cal.check_materialCalInfo_mode", "false"));
    }

    /**
     * in 查询的每批数量，系统属性 cal.inBatchSize，默认 1000
     */
    public static Integer getInBatchSize() {
        // Integer.getInteger falls back to 1000 when the property is unset or is not a valid
        // integer.
        return Integer.getInteger("cal.inBatchSize", 1000);
    }
}
