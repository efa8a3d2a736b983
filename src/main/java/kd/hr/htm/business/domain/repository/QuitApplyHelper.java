/*
 * Reads and writes quit application bills and finds bills that would clash with a new one for the
 * same person. Nearly every call goes through a helper bound to htm_quitapplybasebill; only the
 * array save uses a second helper bound to htm_quitapply. queryOfApply instead picks its entity at
 * call time from the application type. addCommonPropField is used in the bill's prepare-properties
 * event so the listed fields are loaded. Both helpers, the singleton and the shared select field
 * list are created once at class load.
 */
package kd.hr.htm.business.domain.repository;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.htm.common.enums.QuitApplyTypeEnum;
import kd.hr.htm.common.enums.QuitStatusEnum;

public class QuitApplyHelper {
	private static final HRBaseServiceHelper BASE_SERVICE_HELPER = new HRBaseServiceHelper("htm_quitapplybasebill");
	/**
	 * Used only by save(DynamicObject[]); every other read and write goes through
	 * BASE_SERVICE_HELPER.
	 */
	private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("htm_quitapply");
	private static final QuitApplyHelper QUIT_APPLY_HELPER = new QuitApplyHelper();
	/**
	 * Fields returned by getExistBill, getExistBills and getEmpBill.
	 */
	private static final String SELECT_FIELDS = "id,billno,person,personnumber,name,headsculpture,applytype,isviewflow,creator";

	public static QuitApplyHelper getInstance() {
		return QUIT_APPLY_HELPER;
	}

	/**
	 * 作用：设置离职审批字段处理
	 */
	public void addCommonPropField(PreparePropertysEventArgs args) {
		// Appending to the event's key list makes these properties load with the bill.
		List<String> fieldKeys = args.getFieldKeys();
		fieldKeys.add("isconfirmed");
		fieldKeys.add("lastworkdate");
		fieldKeys.add("contractenddate");
		fieldKeys.add("quittype");
		fieldKeys.add("quitreason");
		fieldKeys.add("quitreasondetail");
		fieldKeys.add("whereabouts");
		fieldKeys.add("aphone");
		fieldKeys.add("aemail");
		fieldKeys.add("terminationreason");
		fieldKeys.add("terminator");
		fieldKeys.add("terminationtime");
		fieldKeys.add("terminationdetail");
		//按当前员工信息呼出离职业务单据填充界面字段
		fieldKeys.add("aempgroup");
		fieldKeys.add("aaffiliateadminorg");
		fieldKeys.add("ahrbu");
		fieldKeys.add("adependency");
		fieldKeys.add("adependencytype");
	}

	/**
	 * Looks for another bill of the same person (any id except quitApplyId) whose billstatus is D
	 * or B, or is C with quitstatus PENDING. For example, a C bill with quitstatus PENDING
	 * matches, but a C bill in any other quitstatus does not.
	 */
	public DynamicObject getExistBill(Long personId,Long quitApplyId) {
		QFilter personFilter = new QFilter("person",QCP.equals,personId);
		QFilter quitApplyFilter = new QFilter("id",QCP.not_equals,quitApplyId);

		QFilter qFilter = new QFilter("billstatus",QCP.equals,"C")
				.and(new QFilter("quitstatus",QCP.equals, QuitStatusEnum.PENDING.getStatus()));
		// The two status tests are joined with or before being added to the person filter, so the
		// person condition applies to both branches.
		personFilter.and(
				new QFilter("billstatus", QCP.in, new String[]{"D", "B"})
						.or(qFilter)
		);

		return BASE_SERVICE_HELPER.queryOne(SELECT_FIELDS,
				new QFilter[]{
						personFilter,
						quitApplyFilter
				}
		);
	}

	/**
	 * Applies the same status rule as getExistBill to many persons at once and excludes no bill,
	 * so it may return several bills per person.
	 */
	public DynamicObject[] getExistBills(List<Long> personIdList) {
		QFilter personFilter = new QFilter("person",QCP.in,personIdList);
		QFilter qFilter = new QFilter("billstatus",QCP.equals,"C")
				.and(new QFilter("quitstatus",QCP.equals, QuitStatusEnum.PENDING.getStatus()));


		QFilter billFilter = new QFilter("billstatus", QCP.in, new String[]{"D", "B"})
				.or(qFilter);


		return BASE_SERVICE_HELPER.query(SELECT_FIELDS,
				new QFilter[]{
						personFilter,
						billFilter
				}
		);
	}

	/**
	 * Finds another bill of the person whose applytype is the EMP type and whose billstatus is
	 * neither E nor F.
	 */
	public DynamicObject getEmpBill(Long personId,Long quitApplyId) {
		QFilter personFilter = new QFilter("person",QCP.equals,personId);
		QFilter quitApplyFilter = new QFilter("id",QCP.not_equals,quitApplyId);
		QFilter applyTypeFilter = new QFilter("applytype",QCP.equals, QuitApplyTypeEnum.EMP.getName());
		List<String> statusList = new ArrayList<>();
		statusList.add("E");
		statusList.add("F");
		personFilter.and(new QFilter("billstatus",QCP.not_in,statusList));

		return BASE_SERVICE_HELPER.queryOne(SELECT_FIELDS,
				new QFilter[]{
						personFilter,
						quitApplyFilter,
						applyTypeFilter
				}
		);
	}

	public DynamicObject queryOne(String fields, Long id) {
		return BASE_SERVICE_HELPER.queryOne(fields, id);
	}

	public DynamicObject[] query(String fields, QFilter[] qFilters) {
		return BASE_SERVICE_HELPER.query(fields,qFilters);
	}
	public DynamicObject[] queryWithOrder(String fields, QFilter[] qFilters,String orderBy) {
		return BASE_SERVICE_HELPER.query(fields,qFilters, orderBy);
	}

	/**
	 * type must be a key of QuitApplyTypeEnum.LOOKUP_MAP, whose entry names the entity to query. A
	 * new helper for that entity is built on each call.
	 */
	public DynamicObject[] queryOfApply(String fields, QFilter[] qFilters, String type) {
		return new HRBaseServiceHelper(QuitApplyTypeEnum.LOOKUP_MAP.get(type).getValue()).query(fields,qFilters);
	}

	public DynamicObject[] queryOfApply(String fields, List<Long> ids,String type) {
		QFilter idFilter = new QFilter("id","in",ids);
		QFilter[] idFilterArray = {idFilter};
		return queryOfApply(fields, idFilterArray,type);
	}


	/**
	 * Builds an id-in filter and queries the base bill entity, unlike queryOfApply, which queries
	 * the type-specific entity.
	 */
	public DynamicObject[] query(String fields, List<Long> ids) {
		QFilter idFilter = new QFilter("id","in",ids);
		QFilter[] idFilterArray = {idFilter};
		return query(fields, idFilterArray);
	}

	public void update(DynamicObject dy) {
		BASE_SERVICE_HELPER.updateOne(dy);
	}

	/**
	 * The array form writes through updateDatas, while the single form uses updateOne.
	 */
	public void update(DynamicObject[] dys) {
		BASE_SERVICE_HELPER.updateDatas(dys);
	}

	public void save(DynamicObject dy) {
		BASE_SERVICE_HELPER.saveOne(dy);
	}

	/**
	 * Unlike the other writers here, this saves to htm_quitapply rather than to the base bill
	 * entity.
	 */
	public void save(DynamicObject[] dys) {
		SERVICE_HELPER.save(dys);
	}

	public DynamicObject generate() {
		return BASE_SERVICE_HELPER.generateEmptyDynamicObject();
	}

	/**
	 * Passes the base bill entity name explicitly, so counts match what query reads.
	 */
	public int count(QFilter[] qFilters) {
		return BASE_SERVICE_HELPER.count("htm_quitapplybasebill",qFilters);
	}


}
