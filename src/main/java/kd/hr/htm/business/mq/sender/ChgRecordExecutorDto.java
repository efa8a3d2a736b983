/*
 * Carries one person-change request. PerChgSend fills it and turns it into JSON through its
 * getters, so the getter names become the message keys.
 */
package kd.hr.htm.business.mq.sender;

/**
 *        人员信息主集变更
 */

public class ChgRecordExecutorDto {

	/**
	 * Holds the change type code that the caller passes to PerChgSend.perChanged.
	 */
	private String operation;
	// 处理单据ID
	private String billId;
	// 处理单据编码
	private String billNo;

	/**
	 * Holds the bill's affaction id as a string.
	 */
	private String actionId;
	/**
	 * The person, employee, scope and depEmp ids are strings and stay null when the bill has no
	 * such reference.
	 */
	private String personId;
	private String employeeId;
	private String managingScopeId;//管理范围
	private String depEmpId;//人员-任职经历
	/**
	 * 处理单据所属应用
	 */
	private String appId;
	/**
	 * 结果回调队列
	 */
	private String resultCallBackQueue;


  	/**
	 * 单据来源（离职单，调动申请...等业务单据）
	 */

	private String billSource;

	/**
	 * Epoch milliseconds taken from the bill's contractenddate by PerChgSend.
	 */
	private Long bsed;

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getBillId() {
		return billId;
	}

	public void setBillId(String billId) {
		this.billId = billId;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getResultCallBackQueue() {
		return resultCallBackQueue;
	}

	public void setResultCallBackQueue(String resultCallBackQueue) {
		this.resultCallBackQueue = resultCallBackQueue;
	}

	public String getBillSource() {
		return billSource;
	}

	public void setBillSource(String billSource) {
		this.billSource = billSource;
	}

	public Long getBsed() {
		return bsed;
	}

	public void setBsed(Long bsed) {
		this.bsed = bsed;
	}

	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	public String getPersonId() {
		return personId;
	}

	public void setPersonId(String personId) {
		this.personId = personId;
	}

	public String getEmployeeId() {
		return employeeId;
	}

	public void setEmployeeId(String employeeId) {
		this.employeeId = employeeId;
	}

	public String getManagingScopeId() {
		return managingScopeId;
	}

	public void setManagingScopeId(String managingScopeId) {
		this.managingScopeId = managingScopeId;
	}

	public String getDepEmpId() {
		return depEmpId;
	}

	public void setDepEmpId(String depEmpId) {
		this.depEmpId = depEmpId;
	}
}
