/*
 * Handles submission of a file-transfer-letter handling bill and looks up the hrcs activity tasks
 * tied to such bills. dealSubmit reads the bill's linked activity instance. If the hrcs service
 * accepts its task status, dealSubmit adds the current user as handler and then consents the task,
 * returning at the first reported error. It always finishes by calling dealActivityStaus, which
 * sets the quit application's filetranstatus to finished once the repository reports the letters
 * done. getActivityInsOfUser and getActivityIns return task or activity-instance ids for callers
 * that act on several bills.
 */
package kd.hr.htm.business.domain.service.impl.filetransletter;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.application.IHtmToHrcsAppService;
import kd.hr.htm.business.domain.repository.FileTransLetterRepository;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.apply.IQuitApplyValidateService;
import kd.hr.htm.business.domain.service.filetransletter.IFileTransLetterHandleService;
import kd.hr.htm.common.enums.ActivityStatusEnum;
import kd.hr.htm.common.utils.ObjectUtils;

public class FileTransLetterHandleServiceImpl implements IFileTransLetterHandleService{
    private static final Log LOGGER = LogFactory.getLog(FileTransLetterHandleServiceImpl.class);

    @Override
    public Tuple<Boolean, String> dealSubmit(DynamicObject billDy) {
        // The bill must carry a loaded "activityins" reference, since its task status and id drive
        // both hrcs calls below.
        DynamicObject activityinsObj = billDy.getDynamicObject("activityins");
        Long currUserId = RequestContext.get().getCurrUserId();
        // When the hrcs service rejects the current task status, both task steps are skipped and
        // the method still goes on to the status check and reports success.
        boolean canUseTaskStatus = IHtmToHrcsAppService.getInstance().canSubmitStatus(activityinsObj.getString("taskstatus"));
        if (canUseTaskStatus) {
            //新增处理
            OperationResult activityAddHandlerResult = IHtmToHrcsAppService.getInstance().activityAddHandler(activityinsObj, currUserId);
            if (!activityAddHandlerResult.isSuccess()) {
                List<OperateErrorInfo> errorInfoList = activityAddHandlerResult.getAllErrorInfo();
                if (!CollectionUtils.isEmpty(errorInfoList)) {
                    // Only the first error's code is returned; a failed result with an empty error
                    // list does not return here, so the flow carries on to consent the task.
                    return Tuple.create(Boolean.FALSE, errorInfoList.get(0).getErrorCode());
                }
            }

            //同意任务
            OperationResult consentTaskResult = IHtmToHrcsAppService.getInstance().consentTask(activityinsObj.getLong("id"), currUserId,"");
            if (!consentTaskResult.isSuccess()) {
                List<OperateErrorInfo> errorInfoList = consentTaskResult.getAllErrorInfo();
                if (!CollectionUtils.isEmpty(errorInfoList)) {
                    return Tuple.create(Boolean.FALSE, errorInfoList.get(0).getErrorCode());
                }
            }
        }

        // 判断调档函记录活动状态
        dealActivityStaus(billDy.getString("quitapply.billstatus"), billDy.getLong("quitapply.id"), billDy.getLong("id"));
        return Tuple.create(Boolean.TRUE, "");
    }

    /**
     * 获取调档函办理单中当前用户待处理任务id
     * @param ids 调档函办理单id
     * @return 当前用户待处理任务id
     */
    @Override
    public List<Long> getActivityInsOfUser(List<Long> ids) {
        // Matches tasks whose handlers include the current user, whose business key is one of the
        // two quit-apply entities, and which are bound to the handling-bill entity.
        QFilter filter = new QFilter("handlers.fbasedataid", "=", RequestContext.get().getCurrUserId());
        filter.and(new QFilter("bizkey", "in", new String[]{"htm_quitapply","htm_quitapplyemp"}));
        filter.and(new QFilter("bindbizkey", "=", "htm_filetransletterhandle"));
        // With no ids given, no bill-id restriction is added and every matching task of the user
        // is returned; bound bill ids are compared as strings, so the Long ids are converted
        // first.
        if(!ObjectUtils.isCollectionEmpty(ids)){
            List<String> idList=ids.stream().map(item->String.valueOf(item)).collect(Collectors.toList());
            filter.and(new QFilter("bindbizbillid","in",idList));
        }
        // The hrcs activity service is invoked by name, selecting only "id" under the filter, and
        // its result is cast to a collection with one element per task.
        DynamicObjectCollection tasks = (DynamicObjectCollection) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService", "getActivityTasks", new Object[]{"id", filter});
        return tasks.stream().map((item) -> item.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 获取办理单据及对应的活动实例id
     *
     * @param selectFields 查询字段
     * @param ids 调档函办理单id
     * @return 办理单据及对应的活动实例id
     */
    @Override
    public Tuple<DynamicObject[], List<Long>> getActivityIns(String selectFields, List<Long> ids) {
        DynamicObject[] handles = FileTransLetterRepository.getInstance().query(selectFields, ids);
        // taskIds keeps the order and length of handles, so element i is the activity instance of
        // bill i.
        List<Long> taskIds = Arrays.stream(handles).map(item -> item.getLong("activityins.id"))
                .collect(Collectors.toList());
        return Tuple.create(handles, taskIds);
    }

    @Override
    public boolean dealActivityStaus(String status, Long applyId,Long id) {
        boolean isAllFinished = false;
        // Status "C" asks isAllFinished, processing statuses ask isFinishedInProcess, and any
        // other status leaves the result false with no update.
        if ("C".equals(status)) { // 提交
            isAllFinished = FileTransLetterRepository.getInstance().isAllFinished(applyId,id);
        } else if (IQuitApplyValidateService.getInstance().isProcessing(status)) {
            isAllFinished = FileTransLetterRepository.getInstance().isFinishedInProcess(applyId,id);
        }
        if (isAllFinished) {
            // Only id and filetranstatus are loaded, and filetranstatus alone is set to FINISHED
            // before the record is written back.
            DynamicObject applyDy = QuitApplyHelper.getInstance().queryOne("id,filetranstatus",
                    applyId);
            applyDy.set("filetranstatus", ActivityStatusEnum.FINISHED.getStatus());
            QuitApplyHelper.getInstance().update(applyDy);
        }
        return isAllFinished;
    }

}
