package kd.hr.htm.business.application;

import java.util.Date;

/**
 * Each method takes a business-object id and a date and returns the version id valid at that date.
 */
public interface IQueryVidService {

    /**
     * 获取当前实例
     * @return 实例
     */
    static IQueryVidService getInstance() {
        // Resolved through ServiceFactory, which returns one shared instance.
        return ServiceFactory.getService(IQueryVidService.class);
    }

    /**
     * 根据日期，查询时点行政组织
     * @param orgBoId     behind query id
     * @param queryDate   query date
     * @return orgVerId
     */
    Long queryOrgVid(Long orgBoId, Date queryDate);

    /**
     * 查询标准岗位版本号，用来入库前开始日期、结束日期的赋值
     * @param standardPositionBoId  behind data id
     * @param queryDate 查询日期
     * @return    spVid standardPositionVersionId
     */
    Long queryStdPositionVid(Long standardPositionBoId, Date queryDate);

    /**
     * 查询岗位版本号，用来入库前开始日期、结束日期的赋值
     * @param positionBoId positionBoid
     * @param queryDate 查询日期
     * @return positionVerId
     */
    Long queryPositionVid(Long positionBoId, Date queryDate);


    /**
     * 查询任职经历版本号，用来入库前开始日期、结束日期的赋值
     * @param jobBoId  jobBoId
     * @param queryDate 查询日期
     * @return jobVerId
     */
    Long queryJobVid(Long jobBoId, Date queryDate);
}
