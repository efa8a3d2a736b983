package kd.hr.htm.business.domain.service.apply;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.hr.htm.business.domain.service.ServiceFactory;

/**
 * description: 离职申请Service
 */
public interface IQuitApplyService {

	/**
	 * Resolves the implementation through ServiceFactory by interface type.
	 */
	static IQuitApplyService getInstance() {
		return ServiceFactory.getService(IQuitApplyService.class);
	}

	/**
	 * Single-id form; the Tuple holds a success flag and a message.
	 */
	Tuple<Boolean, String> handleTerminationWithDataModel(Long id, IDataModel iDataModel);

	/**
	 * Batch form of the above; one data model serves the whole list, and one flag and message come
	 * back for all ids.
	 */
	Tuple<Boolean, String> handleTerminationWithDataModel(List<Long> ids, IDataModel iDataModel);

	/**
	 * Gives one flag and message for the whole revoke list, not one per id.
	 */
	Tuple<Boolean, String> handleRevokeWithDataModel(List<Long> revokeList, IDataModel iDataModel);

	/**
	 * Takes only the id, whereas handleApplyTermination takes the loaded bill.
	 */
	void handleTermination(Long quitApplyId);

	void handleApplyRevoke(DynamicObject quitApply);

	void handleApplyTermination(DynamicObject quitApply);


	/**
	 * 流程终止
	 */
	Tuple<Boolean, String> terminateWorkFlow(DynamicObject quitApply);

	/**
	 * @Description: 提交
	 * @param quitApplies 要提交的离职申请单
	 */
	void commitQuitApply(DynamicObject[] quitApplies);

	/**
	 * @Description: 撤销
	 * @param quitApplies 要撤销的离职申请单
	 */
	void uncommitQuitApply(DynamicObject[] quitApplies);

	/**
	 * @Description: 驳回到提交服务
	 * @param quitApply 离职申请单
	 */
	void rejectToSubmit(DynamicObject quitApply);

	/**
	 * @Description: 构建人员卡片参数
	 * @param quitApply 离职申请单
	 */
	Map<String, Object> buildPersonCardParams(DynamicObject quitApply);

	/*
	 * @Description: 判断是否员工申请
	 * @param quitApply
	 * @return 是否员工申请
	 */
	Boolean isEmpApply(DynamicObject quitApply);

	/*
	 * @Description: 根据管理行政组织获取组织
	 * @param adminOrgId 管理行政组织id
	 * @return 组织id
	 */
	Long getOrgByAdminOrg(Long adminOrgId);

	/*
	 * @Description: 终止或删除共享服务任务
	 * @param quitApplies 离职申请单
	 */
	void terminateOrDeleteTaskSSC(DynamicObject[] quitApplies);
}
