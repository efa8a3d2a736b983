/*
 * Handles interview submission and the activity-task lookups for quit-application interviews. On
 * submit, dealSubmit saves answers for quit-sourced questionnaires. When the task status allows
 * it, dealSubmit then adds the current user as a handler and completes the activity task. Finally
 * it calls dealActivityStaus, which marks the quit application's interviewstatus finished once the
 * related interviews are done. The other methods find the current user's activity tasks bound to
 * interview handles, and pair queried handles with their activity instance ids.
 */
package kd.hr.htm.business.domain.service.impl.interview;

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
import kd.hr.htm.business.domain.repository.InterviewRepository;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.apply.IQuitApplyValidateService;
import kd.hr.htm.business.domain.service.interview.IInterviewAnswerService;
import kd.hr.htm.business.domain.service.interview.IInterviewHandleService;
import kd.hr.htm.common.enums.ActivityStatusEnum;
import kd.hr.htm.common.enums.InterviewSourceEnum;
import kd.hr.htm.common.utils.ObjectUtils;

/**
 * <p>
 * interviewhandle
 * </p>
 */
public class InterviewHandleServiceImpl implements IInterviewHandleService {

	private static final Log LOGGER = LogFactory.getLog(InterviewHandleServiceImpl.class);


	/**
	 * 提交服务
	 *
	 * @param billDy 当前查看单据
	 * @return Tuple<Boolean, String>
	 */
	@Override
	public Tuple<Boolean, String> dealSubmit(DynamicObject billDy){

		String source = billDy.getString("questionsource");
		// Answers are persisted only when the questionnaire source matches the quit source; other
		// sources skip straight to task handling.
		if(InterviewSourceEnum.QUIT.getSource().equals(source)){
			IInterviewAnswerService.getInstance().saveAnswer(billDy);
		}

		DynamicObject activityinsObj = billDy.getDynamicObject("activityins"); // 活动实例对象
		Long currUserId = RequestContext.get().getCurrUserId();
		boolean canUseTaskStatus = IHtmToHrcsAppService.getInstance().canSubmitStatus(activityinsObj.getString("taskstatus"));
		// If the task status is not submittable, both the add-handler and consent steps are
		// skipped, but the status check below still runs.
		if(canUseTaskStatus){
			// 添加人
			OperationResult activityAddHandlerResult = IHtmToHrcsAppService.getInstance().activityAddHandler(activityinsObj, currUserId);
			// A failed result returns the first error's code; a failure that carries no error info
			// falls through and processing continues.
			if (!activityAddHandlerResult.isSuccess()) {
				List<OperateErrorInfo> errorInfoList = activityAddHandlerResult.getAllErrorInfo();
				if (!CollectionUtils.isEmpty(errorInfoList)) {
					return Tuple.create(Boolean.FALSE,errorInfoList.get(0).getErrorCode());
				}
			}

			//任务完成
			OperationResult consentTaskResult = IHtmToHrcsAppService.getInstance().consentTask(activityinsObj.getLong("id"), currUserId, "");
			if (!consentTaskResult.isSuccess()){
				List<OperateErrorInfo> errorInfoList = consentTaskResult.getAllErrorInfo();
				if (!CollectionUtils.isEmpty(errorInfoList)) {
					return Tuple.create(Boolean.FALSE,errorInfoList.get(0).getErrorCode());
				}
			}
		}

		// This runs after any task steps succeed, using the linked quit application's status and
		// id plus this handle's id.
		dealActivityStaus(billDy.getString("quitapply.billstatus"),
				billDy.getLong("quitapply.id"),
                billDy.getLong("id")
				);

		return Tuple.create(Boolean.TRUE,"");
	}

	@Override
	public List<Long> getActivityInsOfUser(List<Long> ids) {
		// query userid is current user
		QFilter filter = new QFilter("handlers.fbasedataid", "=", RequestContext.get().getCurrUserId());
		// Only tasks whose business key is one of the two quit-apply keys and whose bound business
		// key is the interview handle count.
		filter.and(new QFilter("bizkey", "in", new String[]{"htm_quitapply", "htm_quitapplyemp"}));
		filter.and(new QFilter("bindbizkey", "=", "htm_interviewhandle"));
		// A null or empty id list adds no bill-id filter, so all matching tasks for the current
		// user are returned.
		if(!ObjectUtils.isCollectionEmpty(ids)) {
			// The ids are turned into strings before building the bindbizbillid "in" filter.
			List<String> idList = ids.stream().map(item -> String.valueOf(item)).collect(Collectors.toList());
			filter.and(new QFilter("bindbizbillid", "in", idList));
		}

		// The task query runs through a remote service call to hrcs; only the id field of each
		// task is read.
		DynamicObjectCollection tasks = (DynamicObjectCollection) HRMServiceHelper.invokeHRMPService("hrcs",
				"IHRCSActivityService", "getActivityTasks",
				new Object[]{"id", filter});

		return tasks.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
	}

	@Override
	public Tuple<DynamicObject[],List<Long>> getActivityIns(String selectFields, List<Long> ids) {
		DynamicObject[] interviewHandles = InterviewRepository.getInstance().query(selectFields, ids);
		// The task ids follow the same order as interviewHandles, so index i in both lists refers
		// to the same handle.
		List<Long> taskIds = Arrays.stream(interviewHandles).map(item -> item.getLong("activityins.id")).collect(Collectors.toList());
		return Tuple.create(interviewHandles, taskIds);
	}

	@Override
	public boolean dealActivityStaus(String status, Long applyId,Long id){

		// A status that is neither "C" nor processing leaves this false, so the application is not
		// touched.
		boolean isAllFinished = false;
		//提交情况处理
		if("C".equals(status)){

			isAllFinished = InterviewRepository.getInstance().isAllFinished(applyId, id);

		}else if (IQuitApplyValidateService.getInstance().isProcessing(status)){

			isAllFinished = InterviewRepository.getInstance().isFinishedInProcess(applyId,id);

		}

		// Only id and interviewstatus are loaded before the update, which changes just the
		// interview status.
		if(isAllFinished){ //true 处理状态
			DynamicObject applyDy = QuitApplyHelper.getInstance()
					.queryOne("id,interviewstatus", applyId);
			applyDy.set("interviewstatus", ActivityStatusEnum.FINISHED.getStatus());
			QuitApplyHelper.getInstance()
					.update(applyDy);
		}
		return isAllFinished;
	}


}
