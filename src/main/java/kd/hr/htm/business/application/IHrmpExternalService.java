package kd.hr.htm.business.application;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * HRMP服务对外提供服务接口
 * @see kd.hr.hbp.business.servicehelper.HRMServiceHelper
 */
public interface IHrmpExternalService {

    /**
     * 获取单例实例
     * @return 实例
     */
    static IHrmpExternalService getInstance() {
        // Looked up by this interface's simple name. Renaming it without updating the
        // ServiceFactory map makes getService throw a RuntimeException.
        return ServiceFactory.getService(IHrmpExternalService.class);
    }
    /**
     * 组织接口操作
     *
     * @param ids
     * @param evaluateTime
     * @return Map<String, Map < String, Object>>
     */
    Map<String, Map<String, Object>> invokeAdminOrgInfoQuery(List<Long> ids, Date evaluateTime);

    /**
     * 获取岗位信息
     *
     * @param positionBoIdList
     * @param queryDate
     * @return Map<String, Object>
     */
    Map<String, Object> invokeQueryPositionHis(List<Long> positionBoIdList, Date queryDate);

    /**
     * 获取组织岗位
     *
     * @param ids
     * @param evaluateTime
     * @return Map<String, Object>
     */
    Map<String, Object> invokeQueryStandardPosition(List<Long> ids, Date evaluateTime);

    /**
     * 通过任职经历ID，查询对应任职经历主表ID及版本号
     *
     * @param jobBoIds
     * @param queryDate 查询日期
     * @return java.util.Map<java.lang.String, java.lang.Object> 结果集合
     */
    Map<String, Object> invokeSelectJobHisinfo(List<Long> jobBoIds, Date queryDate);
}
