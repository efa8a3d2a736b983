package kd.hr.htm.business.domain.service.worktable;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.htm.business.domain.service.ServiceFactory;

/**
 * 日历服务定义
 */
public interface ITodoTaskCalendarService {

    /**
     * get instance
     *
     * @return calendarService
     */
    static ITodoTaskCalendarService getInstance() {
        // Resolves the implementation through ServiceFactory, so callers depend only on this
        // interface and never construct an implementation themselves.
        return ServiceFactory.getService(ITodoTaskCalendarService.class);
    }

    /**
     * 记录离职申请事件
     *
     * @param quitApplyEntry 离职申请单
     */
    void recordQuitApplyEvent(DynamicObject quitApplyEntry);

    /**
     * 记录离职生效事件
     *
     * @param quitFileEntry 离职档案
     */
    void recordEffectQuitEvent(DynamicObject quitFileEntry);

    /**
     * 记录合同离职事件
     *
     * @param boId 合同员工id
     */
    void recordCoopEvent(Long boId);

    /**
     * 记录离职面谈事件
     *
     * @param boId 面谈id
     */
    void recordInterviewEvent(Long boId);

    /**
     * 记录离职证明事件
     *
     * @param boId 证明id
     */
    void recordCertifyEvent(Long boId);

    /**
     * 获取待办日历事件
     *
     * @param fromDate 开始日期
     * @param endDate  结束日期
     * @return 待办日历信息
     */
    @Deprecated
    Map<String, List<Map<String,String>>> getQuitCalendar(Date fromDate, Date endDate);

    /**
     * 获取待办日历事件
     *
     * @param fromDate 开始日期
     * @param endDate  结束日期
     * @param bizData  业务参数
     * @return 待办日历信息
     */
    Map<String, List<Map<String,String>>> getQuitCalendar(Date fromDate, Date endDate,  Map<String, Object> bizData);

    /**
     * 获取用户有授权的离职业务组织
     *
     * @return 授权业务组织id集合
     */
    List<Long> getAuthorizedBizOrgs();

}
