/*
 * Wraps a remote HR service call that passes one parameter map, logging the request and response
 * and turning any exception into an empty map.
 */
package kd.hr.htm.business.servicehelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.domain.service.impl.quit.QuitRevokeCallBizServiceImpl;

public class EnhanceHRMServiceHelper {
    /**
     * Entries are logged under the quit-revoke service class's logger name, not this helper's.
     */
    private static final Log LOGGER = LogFactory.getLog(QuitRevokeCallBizServiceImpl.class);
    public static Map<String,Object> callBizInterface(String appid, String serviceName, String methodName, Map<String, Object> params) {
        try {
            // A null params map throws here, inside the try, so the caller gets an empty map.
            LOGGER.info(MessageFormat.format("service:{0}#{1} ,request param:{2}"
                    , new Object[]{serviceName, methodName, params.toString()}));
            // A response that is not a map fails this cast and is handled like any other
            // exception.
            Map<String, Object> regResponse = (Map<String, Object>) HRMServiceHelper.invokeHRService(appid, serviceName,
                    methodName,
                    new Object[]{params});

            LOGGER.info("call response：{}", regResponse);
            return regResponse;
        } catch (Exception exception) {
            // Errors are logged but not rethrown.
            LOGGER.error("callBizInterface error:", exception);
        }

        // A failed call gives a new empty map; a call that went through gives the service response.
        return new HashMap<>();
    }
}
