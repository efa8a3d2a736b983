/*
 * Singleton repository over "htm_certifymange" quit-certificate records. Most methods delegate
 * directly to one static HRBaseServiceHelper. getByStatus picks the effective certificate of a
 * quit apply by the apply's issuance status, and QuitShareServiceImpl reads certificates through
 * queryOne(fields, pk).
 */
package kd.hr.htm.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.htm.common.enums.ActivityStatusEnum;

public class CertifyRepository {
	private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("htm_certifymange");

	private static final CertifyRepository CERTIFY_REPOSITORY = new CertifyRepository();

	public static CertifyRepository getInstance() {
		return CERTIFY_REPOSITORY;
	}

	public DynamicObject queryOne(String fields, QFilter[] filters) {
		return SERVICE_HELPER.queryOne(fields, filters);
	}

	/**
	 * Static, unlike the other lookups, but it shares the same static helper, so it needs no
	 * instance.
	 */
	public static DynamicObject queryCertify(long certifyId) {
		return SERVICE_HELPER.queryOne("lastoperate,certifylog,issuancetimes,operatelogid",
				new QFilter[] {new QFilter("id", QCP.equals, certifyId)});
	}

	public DynamicObject[] query(String fields, QFilter[] filters) {
		return SERVICE_HELPER.query(fields, filters);
	}

	public DynamicObject queryOne(String fields, Long pk) {
		return SERVICE_HELPER.queryOne(fields, pk);
	}

	public void updateDataOne(DynamicObject certify) {
		SERVICE_HELPER.updateDataOne(certify);
	}

	public void update(DynamicObject[] dys) {
		SERVICE_HELPER.update(dys);
	}

	public void save(DynamicObject dy) {
		SERVICE_HELPER.saveOne(dy);
	}

	public void save(DynamicObjectCollection dys) {
		SERVICE_HELPER.save(dys);
	}

	public DynamicObject generateEmptyDynamicObject() {
		return SERVICE_HELPER.generateEmptyDynamicObject();
	}

	/**
	 * 根据离职申请id及开证状态查询有效的离职证明单据
	 *
	 * @param quitApplyId 离职申请单主键
	 * @param status 开证状态，为空时查询待处理或已完成的单据
	 * @return
	 */
	public DynamicObject getByStatus(Long quitApplyId, String status) {
		// Both branches below combine this apply filter with an iseffective = true filter, so
		// certificates that are not effective are never returned.
		QFilter applyFilter = new QFilter("quitapply", QCP.equals, quitApplyId);
		String fields = "id,quitapply.certissuestatus,activity.name,activityins.handlers,finishdate,createtime,triggertime";
		QFilter effectiveFilter = new QFilter("iseffective", QCP.equals, Boolean.TRUE);
		// With a status the match is exact. With null, for example getByStatus(id, null), a
		// certificate matches when its quit apply's certissuestatus is either PENDING or FINISHED.
		if (status != null) {
			return SERVICE_HELPER.queryOne(fields, new QFilter[] {effectiveFilter,
					applyFilter.and(new QFilter("quitapply.certissuestatus", QCP.equals, status))});
		} else {
			return SERVICE_HELPER.queryOne(fields, new QFilter[] {effectiveFilter, applyFilter.and(
					new QFilter("quitapply.certissuestatus", QCP.in, new String[]{ActivityStatusEnum.PENDING.getStatus(), ActivityStatusEnum.FINISHED.getStatus()}))});
		}
	}

	public int count(QFilter[] qFilters) {
		// The entity name is passed again explicitly, and it is the same entity the helper was
		// built for.
		return SERVICE_HELPER.count("htm_certifymange", qFilters);
	}

	public boolean isExist(QFilter[] qFilter) {
		return SERVICE_HELPER.isExists(qFilter);
	}
}
