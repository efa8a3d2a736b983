package kd.hr.htm.business.domain.service.haos;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.htm.business.domain.service.ServiceFactory;

public interface IHaosDataDomainService {

    /**
     * Resolves the implementation through ServiceFactory, so callers depend only on this interface
     * and never construct an implementation directly.
     */
    static IHaosDataDomainService getInstance() {
        return ServiceFactory.getService(IHaosDataDomainService.class);
    }

    /**
     * 批量获取下级组织
     *
     * @param superIdList 上级组织id集合
     * @param date        有效期
     * @return 下级组织数据集合
     */
    List<Map<String, Object>> batchGetAllSubOrg(List<Long> superIdList, Date date);

    /**
     * 批量获取下级组织ID
     *
     * @param superIdList 上级组织id集合
     * @param date        有效期
     * @return 上级组织id对应的下级组织id集合
     */
    List<Long> batchGetAllSubOrgIds(List<Long> superIdList, Date date);

}
