/*
 * Fetches the subordinate admin orgs of the given orgs from the haos service, with an id-only
 * variant built on top of the full map list. A null date is replaced by the current time, and a
 * null or empty reply becomes a new empty list, so callers always get a list they can iterate.
 */
package kd.hr.htm.business.domain.service.impl.haos;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.domain.service.haos.IHaosDataDomainService;

/**
 * @desc 组织数据中心数据获取
 */
public class HaosDataDomainServiceImpl implements IHaosDataDomainService {

    private static final Log LOGGER = LogFactory.getLog(HaosDataDomainServiceImpl.class);

    @Override
    public List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIdList, Date date) {
        LOGGER.info("batchGetAllSubOrg orgIdList:{},date:{}", orgIdList, date);
        // The remote call returns a raw list that is cast to maps; a null date is sent as the
        // current time.
        List<Map<String, Object>> batchGetAllSubOrgList = (List) HRMServiceHelper.invokeHRMPService(
                "haos", "IHAOSBatchAdminOrgInfoQueryService", "batchGetAllSubOrg",
                new Object[]{orgIdList, date == null ? new Date() : date});
        // Null and empty replies both become a fresh empty list instead of being passed on.
        if (CollectionUtils.isEmpty(batchGetAllSubOrgList)) {
            LOGGER.warn("batchGetAllSubOrg batchGetAllSubOrgList is empty");
            return new ArrayList<>(0);
        }
        LOGGER.info("batchGetAllSubOrg batchGetAllSubOrgList:{}", batchGetAllSubOrgList);
        return batchGetAllSubOrgList;
    }

    @Override
    public List<Long> batchGetAllSubOrgIds(List<Long> orgIdList, Date date) {
        List<Map<String, Object>> batchGetAllSubOrgList = batchGetAllSubOrg(orgIdList, date);
        if (CollectionUtils.isEmpty(batchGetAllSubOrgList)) {
            return new ArrayList<>(0);
        }
        // Each orgId goes through String.valueOf and then Long.valueOf, so an Integer 1001 becomes
        // 1001L; a map without orgId yields "null", and Long.valueOf throws NumberFormatException.
        List<Long> orgIds = batchGetAllSubOrgList
                .stream()
                .map(batchGetAllSubOrgMap -> Long.valueOf(String.valueOf(batchGetAllSubOrgMap.get("orgId"))))
                .collect(Collectors.toList());
        LOGGER.info("batchGetAllSubOrgIds orgIds:{}", orgIds);
        return orgIds;
    }
}
