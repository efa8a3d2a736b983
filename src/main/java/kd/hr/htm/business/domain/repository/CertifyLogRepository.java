package kd.hr.htm.business.domain.repository;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * Singleton over htm_certifylog, the issue log of a quit certificate (certifyhandle refers to the
 * certificate). A log counts as issued once its modifytime is set.
 */
public class CertifyLogRepository {
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("htm_certifylog");

    private static final CertifyLogRepository LOG_REPOSITORY = new CertifyLogRepository();

    public static CertifyLogRepository getInstance() {
        return LOG_REPOSITORY;
    }

    public void save(DynamicObject dy) {
        SERVICE_HELPER.saveOne(dy);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return SERVICE_HELPER.generateEmptyDynamicObject();
    }

    /** orderBys may be null. */
    public DynamicObject[] query(String fields, QFilter[] filters, String orderBys) {
        return SERVICE_HELPER.query(fields, filters, orderBys);
    }

    /**
     * Name of who issued it (the handler), day ("yyyy-MM-dd") and issuancetype of the latest issued log of
     * the certificate, under the keys personname, logcreatetime and issuancetype; null when none was issued yet.
     */
    public HashMap<String, String> getLastPrintDateAndPerson(Long certifyId) {
        QFilter filter = new QFilter("certifyhandle", QCP.equals, certifyId).and(QFilter.isNotNull("modifytime"));
        DynamicObject[] logs = SERVICE_HELPER.query("createtime,issuancetype,handler", new QFilter[] {filter}, "createtime desc");
        if (logs.length == 0) {
            return null;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("personname", logs[0].getString("handler.name"));
        map.put("logcreatetime", HRDateTimeUtils.format(logs[0].getDate("createtime"), "yyyy-MM-dd"));
        map.put("issuancetype", logs[0].getString("issuancetype"));
        return map;
    }
}
