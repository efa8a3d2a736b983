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
     * records and a list of ids together in one Tuple. updateSettleInfo writes a plain settle
     * status and a localized description on the coop record.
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
     * @param selectFields 要查询的字段
     * @param ids 单据id集合
     * @return 活动节点记录
     */
    Tuple<DynamicObject[], List<Long>> getActivityIns(String selectFields, List<Long> ids);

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
    List<Long> getActivityInsOfUser(List<Long> billIds);

    /**
     * 更新合作业务的结算信息
     * @param coopId 合作业务id
     * @param coordinator 协调人
     * @param coopStatus 合作业务状态
     * @param settleStatus 合作业务上结算状态
     * @param description 结算结果说明
     */
    Tuple<Boolean, String> updateSettleInfo(Long coopId, Long coordinator, String coopStatus,
                       String settleStatus, ILocaleString description);

    /**
     * @Description
     * <p>按流程节点直接处理合作业务信息</p>
     */
    boolean dealActivityStaus(String billStatus, Long quitApplyId, Long coopId);
}
