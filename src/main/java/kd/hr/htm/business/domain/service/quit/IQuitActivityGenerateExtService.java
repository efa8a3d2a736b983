package kd.hr.htm.business.domain.service.quit;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.htm.business.domain.repository.IDomainRepository;
import kd.hr.htm.business.domain.service.ServiceFactory;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description: 离职待办工作流流程初始化服务
 *
 */
public interface IQuitActivityGenerateExtService {

    /**
     * 获取实例
     *
     * @return 实例
     */
    static IQuitActivityGenerateExtService getInstance() {
        // Looked up by interface class through ServiceFactory. generateActivity here takes a map
        // of key to Pair of collection and IDomainRepository, in place of the separate collections
        // that IQuitActivityGenerateService takes. initFileTransLetter and initAdminTroLetter take
        // the sla as a primitive int, so a null Integer passed in throws NullPointerException on
        // unboxing.
        return ServiceFactory.getService(IQuitActivityGenerateExtService.class);
    }


    /**
     * 初始化待办数据
     *
     * @param bills 离职申请单
     */
    void initAllActivities(DynamicObject[] bills);

    /**
     * 生成离职待办
     *
     * @param quitBill        离职申请单
     * @param activityDy      待办配置
     * @param dataMap         规则集合
     * @return Long
     */
    Long generateActivity(DynamicObject quitBill, DynamicObject activityDy, Map<String, Pair<DynamicObjectCollection, IDomainRepository>> dataMap);

    /**
     * 初始化交接函待办数据
     *
     * @param quitBill      离职申请
     * @param activityId    活动ID
     * @param activityInsId 待办ID
     * @param sla           时效（小时）
     */
    Long initFileTransLetter(DynamicObject quitBill, Long activityId, Long activityInsId, int sla);

    /**
     * 终止待办
     *
     * @param quitBill 离职申请单
     */
    void terminateActivity(DynamicObject quitBill);

    /**
     * 撤回待办
     *
     * @param quitBill 离职申请单
     */
    void unSubmitActivity(DynamicObject quitBill);

    /**
     * 根据离职申请id，更新对应待办描述
     *
     * @param quitBill 离职申请单
     */
    void rejectActivity(DynamicObject quitBill);


    /**
     * 初始化行政交接函待办数据
     *
     * @param quitBill      离职申请
     * @param activityId    活动ID
     * @param activityInsId 待办ID
     * @param sla           时效（小时）
     */
    Long initAdminTroLetter(DynamicObject quitBill, Long activityId, Long activityInsId, int sla);

}
