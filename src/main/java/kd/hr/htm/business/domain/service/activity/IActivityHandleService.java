/*
 * Declares the handling contract for single activities: permission and handler/status checks that
 * return a Boolean paired with a String, transfer, assignment and rejection of activity instances,
 * handler name formatting, reminders, and an operation result export. The types tie the steps
 * together. getActivityIns returns the Tuple<DynamicObject[], List<Long>> that the deal methods,
 * buildOperateResultMap and initOperateResutlExportData take, and the Map<Long, String> the deal
 * methods return has the type of their failIdToMessage parameter. getInstance resolves through
 * ServiceFactory under the key IActivityHandleService.
 */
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

    static IActivityHandleService getInstance() {
        return ServiceFactory.getService(IActivityHandleService.class);
    }

    Map<String, String> getPermissions();

    String getOpName(String opKey);

    Tuple<Boolean, String> checkPermission(String activityType, boolean isHr, String opKey, String pagePerm);

    /**
     * This overload checks a single bill id. The overload below takes a list of bill ids.
     */
    Tuple<Boolean, String> checkHandlerAndStatus(String activityType, String opKey, boolean isHr, Long id);

    Tuple<Boolean, String> checkHandlerAndStatus(String activityType, String opKey, boolean isHr, List<Long> ids);

    Tuple<Boolean, String> checkBeforeDoOp(String opKey, boolean isAdmin, Long id, String activityType);

    Tuple<Boolean, String> checkDialogBeforeDoOp(String activityType, String opKey, boolean isHr, Map<String, Object> customParams);

    /**
     * Transfer takes one handler object while dealAssign takes a collection of assignees; all
     * three deal methods key their returned message map by Long id.
     */
    Tuple<Boolean, Map<Long, String>> dealTransfer(String activityType, Tuple<DynamicObject[], List<Long>> tuple, DynamicObject handler, String description);

    Tuple<Boolean, Map<Long, String>> dealAssign(String activityType, Tuple<DynamicObject[], List<Long>> tuple, DynamicObjectCollection assignees, String description);

    Tuple<Boolean, Map<Long, String>> dealReject(String activityType, Tuple<DynamicObject[], List<Long>> tuple, String description);

    Tuple<DynamicObject[], List<Long>> getActivityIns(String activityType, String selectFields, List<Long> ids);

    void update(String activityType, DynamicObject[] insArray);

    String getHandlerNames(DynamicObject bill);

    /**
     * This overload also takes the key of the handlers collection. The overload above reads
     * activityins.handlers.
     */
    String getHandlerNames(DynamicObject bill, String handlersKey);

    /**
     * Unlike the getHandlerNames overloads, this takes the handler collection itself rather than
     * the bill that holds it.
     */
    String getAllHandlers(DynamicObjectCollection handlerCollection);

    void handleActivityStatus(Long quitApplyId);

    Tuple<List<ActivityBean>, Map<String, String>> getActivitiesByStatus(Long quitApplyId, String handleStatus);

    String getRemindMessageTemplate(ActivityTypeEnum activityType);

    /**
     * Takes the same ActivityTypeEnum as getRemindMessageTemplate, whereas the other methods here
     * that take an activity type receive it as a String.
     */
    void remind(ActivityTypeEnum activityType,DynamicObject bill);

    String buildUrl(DynamicObject bill);

    Map<String, Object> buildOperateResultMap(Tuple<DynamicObject[], List<Long>> activityNeedAuthTuple, List<Long> selectedIds, Map<Long, String> failIdToMessage);


    List<HRExportHeadObject> initOperateResultExcelHead();

    List<Map<String, Object>> initOperateResutlExportData(Tuple<DynamicObject[],List<Long>> ins,Map<Long,String> failIdToMessage);
}
