package kd.hr.htm.business.domain.service.activity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.htm.business.domain.service.ServiceFactory;
import kd.hr.htm.common.bean.dto.ActivityBean;
import kd.hr.htm.common.enums.ActivityTypeEnum;

public interface IActivityHandleService {

    /**
     * Resolved through ServiceFactory by simple name, which maps to one shared
     * ActivityHandleServiceImpl instance.
     */
    static IActivityHandleService getInstance() {
        return ServiceFactory.getService(IActivityHandleService.class);
    }

    Map<String, String> getPermissions();

    String getOpName(String opKey);

    Tuple<Boolean, String> checkPermission(String opKey, boolean isHr, String o, String id);

    /**
     * This overload checks against a single logged-on user id. The overload below takes a list of
     * handler ids.
     */
    Tuple<Boolean, String> checkHandlerAndStatus(String opkey, String key, boolean parseBoolean, Long logonUserId);

    Tuple<Boolean, String> checkHandlerAndStatus(String opKey, String status, boolean parseBoolean, List<Long> handlerList);

    Tuple<Boolean, String> checkBeforeDoOp(String opKey, boolean isAdmin, Long id0, String status);

    Tuple<Boolean, String> checkDialogBeforeDoOp(String opKey, String status, boolean isHr, Map<String, Object> transferInfo);

    /**
     * The tuple has the shape returned by getActivityIns. The returned map is keyed by Long id,
     * the same shape that buildOperateResultMap takes as failIdToMessage.
     */
    Tuple<Boolean, Map<Long, String>> dealTransfer(String opKey, Tuple<DynamicObject[], List<Long>> tuple, DynamicObject objects, String loginUserName);

    Tuple<Boolean, Map<Long, String>> dealAssign(String opKey, Tuple<DynamicObject[], List<Long>> tuple, DynamicObjectCollection assignees, String currentHandlerNames);

    Tuple<Boolean, Map<Long, String>> dealReject(String opKey, Tuple<DynamicObject[], List<Long>> tuple, String loginUserName);

    /**
     * The result feeds dealTransfer, dealAssign, dealReject and buildOperateResultMap.
     */
    Tuple<DynamicObject[], List<Long>> getActivityIns(String opKey, String status, List<Long> activityIds);

    void update(String opKey, DynamicObject[] insArray);

    String getHandlerNames(DynamicObject activityIns);

    /**
     * This overload also takes the operation key. The overload above uses only the activity
     * instance.
     */
    String getHandlerNames(DynamicObject ins, String opKey);

    String getAllHandlers(DynamicObjectCollection handlerCollection);

    void handleActivityStatus(Long activityInsId);

    Tuple<List<ActivityBean>, Map<String, String>> getActivitiesByStatus(Long userId, String handleStatus);

    String getRemindMessageTemplate(ActivityTypeEnum activityType);

    void remind(ActivityTypeEnum activityType,DynamicObject page);

    String buildUrl(DynamicObject activityIns);

    Map<String, Object> buildOperateResultMap(Tuple<DynamicObject[], List<Long>> activityNeedAuthTuple, List<Long> successActivityIds, Map<Long, String> failIdToMessage);


    List<HRExportHeadObject> initOperateResultExcelHead();

    /**
     * Takes the same tuple and failIdToMessage shapes as buildOperateResultMap, matching the head
     * from initOperateResultExcelHead.
     */
    List<Map<String, Object>> initOperateResutlExportData(Tuple<DynamicObject[],List<Long>> ins,Map<Long,String> failIdToMessage);
}
