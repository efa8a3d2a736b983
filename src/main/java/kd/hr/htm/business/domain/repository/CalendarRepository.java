/*
 * Singleton wrapper over "htm_workcalendar" that creates empty rows, saves them one at a time, and
 * queries events. getEventsByDate adds no date condition of its own, so the caller's filters alone
 * decide which dates are returned.
 */
package kd.hr.htm.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CalendarRepository {

	private HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("htm_workcalendar");

	private static final CalendarRepository CALENDAR_REPOSITORY = new CalendarRepository();

	public static CalendarRepository getInstance() {
		return CALENDAR_REPOSITORY;
	}

	public void saveOneEvent(DynamicObject dynamicObject) {
		SERVICE_HELPER.saveOne(dynamicObject);
	}

	public DynamicObject[] getEventsByDate(String fields, QFilter[] qFilters) {
		return SERVICE_HELPER.query(fields, qFilters);
	}

	public DynamicObject generateDy() {
		return SERVICE_HELPER.generateEmptyDynamicObject();
	}
}
