/*
 * Stand-in for the host platform's parameter service, not its code: app parameters are rows of
 * bos_sysparameter (appid, viewtype, org, actbookid, then one field per parameter).
 */
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamOperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class SystemParamServiceHelper {
    private static final String PARAMETER = "bos_sysparameter";

    /**
     * This stub keeps no cache, so every call reads the parameter row from the in-memory store and
     * a value saved just before is seen at once, unlike the platform's method, which serves
     * parameters from its cache.
     */
    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(PARAMETER, "*", filters(appParam));
        return row == null ? null : row.get(key);
    }

    /** Writes the map into the parameter row, adding it; fails when the app is empty or unknown. */
    public static ParamOperationResult saveAppParameter(AppParam appParam, Map<String, Object> params) {
        String appId = appParam.getAppId();
        if (StringUtils.isEmpty(appId) || BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp") == null) {
            return new ParamOperationResult(false, "应用不存在，参数保存失败：" + appId);
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle(PARAMETER, "*", filters(appParam));
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(PARAMETER);
            row.set("appid", appId);
            row.set("viewtype", appParam.getViewType());
            row.set("org", appParam.getOrgId());
            row.set("actbookid", actBookId(appParam));
        }
        params.forEach(row::set);
        SaveServiceHelper.save(new DynamicObject[] {row});
        return new ParamOperationResult(true, null);
    }

    private static QFilter[] filters(AppParam appParam) {
        QFilter filter = new QFilter("appid", "=", appParam.getAppId());
        filter.and("viewtype", "=", appParam.getViewType());
        filter.and("org", "=", appParam.getOrgId());
        filter.and("actbookid", "=", actBookId(appParam));
        return filter.toArray();
    }

    private static long actBookId(AppParam appParam) {
        return appParam.getActBookId() == null ? 0L : appParam.getActBookId();
    }
}
