/*
 * Singleton data access for the htm_quitfileinfo entity: every method forwards straight to one
 * HRBaseServiceHelper bound to that entity and adds no checks or transformation of its own.
 */
package kd.hr.htm.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class QuitFileInfoHelper {
    /**
     * Static, so every QuitFileInfoHelper shares this one helper, including any made with new.
     */
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("htm_quitfileinfo");
    private final static QuitFileInfoHelper QUIT_FILEINFO_HELPER = new QuitFileInfoHelper();

    public static QuitFileInfoHelper getInstance() {
        return QUIT_FILEINFO_HELPER;
    }

    public DynamicObject queryOne(String fields, Long id) {
        return SERVICE_HELPER.queryOne(fields, id);
    }

    public DynamicObject[] query(String fields, QFilter[] qFilters) {
        return SERVICE_HELPER.query(fields, qFilters);
    }

    public void save(DynamicObject dy) {
        SERVICE_HELPER.saveOne(dy);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return SERVICE_HELPER.generateEmptyDynamicObject();
    }

    /**
     * This array overload calls save on the helper, while the single-object overload above calls
     * saveOne.
     */
    public void save(DynamicObject[] dys) {
        SERVICE_HELPER.save(dys);
    }
}
