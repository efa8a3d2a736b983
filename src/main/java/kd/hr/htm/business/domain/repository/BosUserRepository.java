/*
 * Reads "bos_user" records through a shared singleton, either by generic query or as a map from
 * user id to the full URL of the user's picture.
 */
package kd.hr.htm.business.domain.repository;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;

public class BosUserRepository {
	HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("bos_user");

	private static final BosUserRepository BOSUSER_REPOSITORY = new BosUserRepository();

	public static BosUserRepository getInstance() {
		return BOSUSER_REPOSITORY;
	}

	public DynamicObject[] query(String fields, QFilter[] filters) {
		return SERVICE_HELPER.query(fields, filters);
	}

	// BOS_USER 查询相片 用户ID.相片PID (照片作为最后显示图像)
	public Map<String, String> getPictures(List<Long> ids) {
		// One IN query fetches all requested users together.
		QFilter[] filters = {new QFilter("id", QCP.in, ids)};
		DynamicObject[] dys = SERVICE_HELPER.query("id,picturefield", filters);
		// 查询人员对应的照片图像主键
		Map<String, String> map = Maps.newHashMapWithExpectedSize(dys.length);
		for (DynamicObject dy : dys) {
			map.put(dy.getString("id"), HRImageUrlUtil.getImageFullUrl(dy.getString("picturefield")));
		}
		return map;
	}
}
