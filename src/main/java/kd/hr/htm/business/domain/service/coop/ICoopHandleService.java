package kd.hr.htm.business.domain.service.coop;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.hr.htm.business.domain.service.ServiceFactory;

/**
 * 合作业务操作公共方法定义接口
 */
public interface ICoopHandleService {
    /**
     * Resolves the implementation through ServiceFactory. getActivityIns returns the activity
     * records and a list of ids together in one Tuple. updateSettleInfo writes two separate
     * values: a plain settle status on the coop record and a localized result text on the handling
     * log.
     */
    static ICoopHandleService getInstance(){
        return ServiceFactory.getService(ICoopHandleService.class);
    }

    /**
     * 合作业务处理日志提单
     * @param coopHandleLog 日志
     * @return 保存结果
     */
    Tuple<Boolean, String> dealSubmit(DynamicObject coopHandleLog);

    /**
     * 查询工作流活动记录
     * @param businessKey 业务号
     * @param activityIds 活动节点id
     * @return 活动节点记录
     */
    Tuple<DynamicObject[], List<Long>> getActivityIns(String businessKey, List<Long> activityIds);

    /**
     * @Description
     * <p>获取合作协议的bos页面标识</p>
     * @return 合作协议的bos页面标识
     */
    List<String> getCoopPageNumbers();

    /**
     * @Description
     * <p>获取指定流程节点数据包中待当前登录人处理的流程节点id</p>
     * @return 当前登录人的活动节点id
     */
    List<Long> getActivityInsOfUser(List<Long> activityIds);

    /**
     * 更新合作业务的结算信息
     * @param coopId 合作业务id
     * @param activityId 流程节点id
     * @param settleNo 结算单号
     * @param settleStatus 合作业务上结算状态
     * @param settleStatusText 处理日志上的结算结果
     */
    Tuple<Boolean, String> updateSettleInfo(Long coopId, Long activityId, String settleNo,
                       String settleStatus, ILocaleString settleStatusText);

    /**
     * @Description
     * <p>按流程节点直接处理合作业务信息</p>
     */
    boolean dealActivityStaus(String coopPage, Long taskId, Long coopId);
}
