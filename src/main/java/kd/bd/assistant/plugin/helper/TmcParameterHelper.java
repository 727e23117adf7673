/*
 * Maps a sensitive parameter code to the application that holds it and to its organization view
 * type.
 */
package kd.bd.assistant.plugin.helper;

import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 敏感参数所在应用的参数定位
 */
public class TmcParameterHelper {

    /**
     * 参数所在应用的ID：bei003、bei014、landapproval属于bei应用，其他编码为null
     */
    public static String getAppId(String code) {
        // A switch on a String throws NullPointerException when the code is null.
        switch (code) {
            case "bei003":
            case "bei014":
            case "landapproval":
                return BizAppServiceHelp.getAppIdByAppNumber("bei");
            default:
                return null;
        }
    }

    /**
     * 参数的组织视图类型
     */
    public static String getOrgViewType(String code) {
        return "15";
    }
}
