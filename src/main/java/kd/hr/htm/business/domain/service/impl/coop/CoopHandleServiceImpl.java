/*
 * Handles cooperation activities tied to quit applications. These are settlement, handover,
 * compensation, non-compete and common coop pages. dealSubmit consents the linked hrcs activity
 * task when its status allows. It then hands the bill to the activity domain plugin and calls
 * dealActivityStaus. dealActivityStaus marks the parent quit application's activity status
 * finished once the repository reports all activities done. Other methods read the current user's
 * activity tasks, map coop handle records to their task ids, or update settlement fields on a
 * pending record.
 */
package kd.hr.htm.business.domain.service.impl.coop;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.htm.business.application.IHtmToHrcsAppService;
import kd.hr.htm.business.domain.repository.CoopHandleRepository;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.apply.IQuitApplyValidateService;
import kd.hr.htm.business.domain.service.coop.ICoopHandleService;
import kd.hr.htm.common.enums.ActivityStatusEnum;
import kd.hr.htm.common.utils.ObjectUtils;
import kd.sdk.hr.htm.business.activity.IActivityDomainService;

public class CoopHandleServiceImpl implements ICoopHandleService {
    private static final Log LOGGER = LogFactory.getLog(CoopHandleServiceImpl.class);

    /**
     * Built once in the static block and wrapped unmodifiable, so getCoopPageNumbers hands out the
     * same read-only list to every caller.
     */
    private static final List<String> COOP_PAGE_LIST;

    static {
        List<String> list = Lists.newArrayList();
        list.add("htm_settlement");
        list.add("htm_workhandover");
        list.add("htm_compensation");
        list.add("htm_noncompete");
        list.add("htm_coopcommon");
        COOP_PAGE_LIST = Collections.unmodifiableList(list);
    }

    /**
     * Returns (false, first error code) and stops if consenting the task fails. The plugin call
     * and the status update then never run. When the task status does not allow submit, consent is
     * skipped and the later steps still run.
     */
    @Override
    public Tuple<Boolean, String> dealSubmit(final DynamicObject billDy) {
        String taskStatus = billDy.getString("activityins.taskstatus");
        if (IHtmToHrcsAppService.getInstance().canSubmitStatus(taskStatus)) {
            OperationResult result = (OperationResult) HRMServiceHelper.invokeHRMPService("hrcs",
                    "IHRCSActivityService", "consentTask",
                    new Object[]{billDy.getLong("activityins.id"), ""});
            List<OperateErrorInfo> errorInfoList = result.getAllErrorInfo();
            if(!CollectionUtils.isEmpty(errorInfoList)) {
                return Tuple.create(Boolean.FALSE, errorInfoList.get(0).getErrorCode());
            }
        }
        // The bill goes to IActivityDomainService.handleTrdActivity through the HR plugin proxy;
        // its return value is not used.
        HRPluginProxy<IActivityDomainService> hrPluginProxy = HRPlugInProxyFactory
                .create(null, IActivityDomainService.class, "kd.sdk.hr.htm.business.activity.IActivityDomainService", null);
        hrPluginProxy.callReplace(service -> {
            service.handleTrdActivity(billDy);
            return null;
        });
        // Run after the plugin so that any changes it makes to this activity come before the
        // finished check on the whole application.
        dealActivityStaus(billDy.getString("quitapply.billstatus"), billDy.getLong("quitapply.id"), billDy.getLong("id"));
        return Tuple.create(Boolean.TRUE, "");
    }

    @Override
    public List<String> getCoopPageNumbers() {
        return COOP_PAGE_LIST;
    }

    /**
     * Finds activity task ids where the current user is a handler, the business key is one of the
     * two quit-apply forms and the app is htm. A null or empty ids list means no bill-id
     * restriction, so all such tasks of the user are returned.
     */
    @Override
    public List<Long> getActivityInsOfUser(final List<Long> ids) {
        List<Long> activityInsIds = new ArrayList<>();
        Long userId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("handlers.fbasedataid", "=", userId);
        filter.and(new QFilter("bizkey", "in", new String[]{"htm_quitapply", "htm_quitapplyemp"}));
        filter.and(new QFilter("activity.app.number", "=", "htm"));
        if (!ObjectUtils.isCollectionEmpty(ids)) {
            // The bill ids are compared against bindbizbillid as strings.
            List<String> idList = ids.stream().map(item -> String.valueOf(item))
                    .collect(Collectors.toList());
            filter.and(new QFilter("bindbizbillid", "in", idList));
        }
        DynamicObjectCollection tasks =
                (DynamicObjectCollection) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService",
                        "getActivityTasks", new Object[]{"id", filter});
        activityInsIds.addAll(tasks.stream().map(item -> item.getLong("id")).collect(Collectors.toList()));
        return activityInsIds;
    }

    /**
     * Updates only a record that exists and whose coopstatus is still PENDING. On success the
     * message is null. A missing record or any other status gives false with the localized "no
     * pending settlement task" text and writes nothing.
     */
    @Override
    public Tuple<Boolean, String> updateSettleInfo(final Long id, final Long coordinator, final String coopStatus, final String settleStatus, final ILocaleString description) {
        DynamicObject dy = CoopHandleRepository.getInstance().queryOne("id,coopstatus,coordinator,settlestatus,description", id);
        Boolean isSuccess = Boolean.TRUE;
        String errorMsg = null;
        if(dy != null && HRStringUtils.equals(ActivityStatusEnum.PENDING.getStatus(), dy.getString("coopstatus"))) {
            dy.set("coopstatus", coopStatus);
            dy.set("settlestatus", settleStatus);
            dy.set("coordinator", coordinator);
            dy.set("description", description);
            CoopHandleRepository.getInstance().updateOne(dy);
        } else {
            isSuccess = Boolean.FALSE;
            errorMsg = ResManager.loadKDString("暂无待处理的“离职结算”任务。", "CoopHandleServiceImpl_2", "hr-htm-business");
        }
        return Tuple.create(isSuccess, errorMsg);
    }

    /**
     * taskIds follows the order of coopHandles, so index i of both refers to the same record;
     * selectFields must include activityins.id.
     */
    @Override
    public Tuple<DynamicObject[], List<Long>> getActivityIns(String selectFields, List<Long> ids) {
        DynamicObject[] coopHandles = CoopHandleRepository.getInstance().query(selectFields, ids);
        List<Long> taskIds = Arrays.stream(coopHandles).map(item -> item.getLong("activityins.id")).collect(Collectors.toList());
        return Tuple.create(coopHandles, taskIds);
    }

    /**
     * Status "C" checks that all activities of the application are finished. A status the validate
     * service counts as processing uses the in-process check instead. Any other status leaves the
     * result false and changes nothing.
     */
    @Override
    public boolean dealActivityStaus(String status, Long applyId, Long id) {
        boolean isAllFinished = false;
        if ("C".equals(status)) {
            isAllFinished = CoopHandleRepository.getInstance().isAllFinished(applyId, id);
        } else if (IQuitApplyValidateService.getInstance().isProcessing(status)) {
            isAllFinished = CoopHandleRepository.getInstance().isFinishedInProcess(applyId, id);
        }

        if (isAllFinished) {
            // Sets the application's activity status to FINISHED only when the check above passed.
            DynamicObject applyDy = QuitApplyHelper.getInstance().queryOne("id,activitystatus", applyId);
            applyDy.set("activitystatus", ActivityStatusEnum.FINISHED.getStatus());
            QuitApplyHelper.getInstance().update(applyDy);
        }
        return isAllFinished;
    }

}
