package kd.hr.htm.business.domain.service.filetransletter;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.htm.business.domain.service.ServiceFactory;

/**
 * 转档函办理公共方法定义接口
 */
public interface IFileTransLetterHandleService {
    /**
     * Resolves the implementation through ServiceFactory. The methods match ICoopHandleService
     * without the page-number and settlement methods.
     */
    static IFileTransLetterHandleService getInstance(){
        return ServiceFactory.getService(IFileTransLetterHandleService.class);
    }

    /**
     * 转档函提单
     * @param fileTransLetter 转档函
     * @return 保存结果
     */
    Tuple<Boolean, String> dealSubmit(DynamicObject fileTransLetter);

    /**
     * 查询工作流活动记录
     * @param selectFields 要查询的字段
     * @param ids 单据id集合
     * @return 活动节点记录
     */
    Tuple<DynamicObject[], List<Long>> getActivityIns(String selectFields, List<Long> ids);

    /**
     * @Description
     * <p>获取指定流程节点数据包中待当前登录人处理的流程节点id</p>
     * @return 当前登录人的活动节点id
     */
    List<Long> getActivityInsOfUser(List<Long> billIds);

    /**
     * @Description
     * <p>按流程节点直接处理业务信息</p>
     */
    boolean dealActivityStaus(String billStatus, Long quitApplyId, Long fileTransLetterId);
}
