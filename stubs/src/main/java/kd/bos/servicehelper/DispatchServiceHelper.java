/*
 * Stand-in for the host platform's dispatch to another app's service, not its code: no other app
 * runs here, so the call is logged with its arguments and answers null.
 */
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DispatchServiceHelper {
    private static final Log LOG = LogFactory.getLog(DispatchServiceHelper.class);

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        LOG.info("invokeBizService {}/{}/{}.{} {}", cloudId, appId, serviceName, methodName, Arrays.deepToString(params));
        return null;
    }
}
