/*
 * Collects the employee ids of all given quit applications, in input order with duplicates kept,
 * and sends them in one call to the registration-bill service's quit-revoke method.
 */
package kd.hr.htm.business.domain.service.impl.quit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.htm.business.domain.service.quit.IQuitRevokeCallBizRpcService;
import kd.hr.htm.business.servicehelper.EnhanceHRMServiceHelper;

public class QuitRevokeCallBizServiceImpl implements IQuitRevokeCallBizRpcService {

    @Override
    public void callRpcService(DynamicObject[] quitapplyDys) {
        Map<String, Object> params = new HashMap<>(16);
        // An empty array still makes the call, with an empty id list.
        List<Long> employeeIds =
            Arrays.stream(quitapplyDys).map(quitapplyDy -> quitapplyDy.getLong("employee.id")).collect(Collectors.toList());
        params.put("employee_ids", employeeIds);
        EnhanceHRMServiceHelper.callBizInterface("hdm", "IRegBillService", "executePersonQuitRevoke", params);
    }
}
