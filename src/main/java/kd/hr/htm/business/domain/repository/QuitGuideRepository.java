/*
 * Singleton read access to the htm_quitguide entity, passing a field list and filters to an
 * HRBaseServiceHelper bound to that entity.
 */
package kd.hr.htm.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class QuitGuideRepository {
    /**
     * Instance field, so an object made with new gets its own helper instead of the shared one.
     */
    private HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("htm_quitguide");
    private static final QuitGuideRepository QUIT_GUIDE_REPOSITORY = new QuitGuideRepository();

    public static QuitGuideRepository getInstance() {
        return QUIT_GUIDE_REPOSITORY;
    }

    public DynamicObject queryOne(String select, QFilter[] filters) {
        return SERVICE_HELPER.queryOne(select, filters);
    }
}
