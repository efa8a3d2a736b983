/*
 * Forwards each query to HRMServiceHelper.invokeHRMPService with a fixed app number, service name
 * and method name, passing the arguments as an Object array in declared order.
 */
package kd.hr.htm.business.application.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.application.IHrmpExternalService;

/**
 * HRMP服务对外提供服务实现类
 * @see  kd.hr.hbp.business.servicehelper.HRMServiceHelper
 */
public class HrmpExternalServiceImpl implements IHrmpExternalService {

    @Override
    public Map<String, Map<String, Object>> invokeAdminOrgInfoQuery(List<Long> ids, Date evaluateTime) {
        // The raw Map cast checks only the outer type. A non-Map result throws ClassCastException
        // here, while wrong key or value types surface only when the caller reads the entries.
        return (Map) HRMServiceHelper.invokeHRMPService("haos", "IHAOSBatchAdminOrgInfoQueryService",
                "adminOrgInfoQuery", new Object[]{ids, evaluateTime});
    }

    @Override
    public Map<String, Object> invokeQueryPositionHis(List<Long> positionBoIdList, Date queryDate) {
        return (Map) HRMServiceHelper.invokeHRMPService("hbpm", "IPositionService",
                "queryPositionHis", new Object[]{positionBoIdList, queryDate});
    }

    @Override
    public Map<String, Object> invokeQueryStandardPosition(List<Long> ids, Date evaluateTime) {
        return (Map) HRMServiceHelper.invokeHRMPService("hbpm", "IStandardPositionQueryService",
                "queryStandardPosition", new Object[]{ids, evaluateTime});
    }

    @Override
    public Map<String, Object> invokeSelectJobHisinfo(List<Long> jobBoIds, Date queryDate) {
        return (Map) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMHisVerService", "selectJobHisinfo",
                new Object[]{jobBoIds, queryDate});
    }
}
