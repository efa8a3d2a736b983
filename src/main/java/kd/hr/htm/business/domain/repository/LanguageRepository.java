/*
 * Maps the current request's language to the id of the matching inte_language record.
 */
package kd.hr.htm.business.domain.repository;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class LanguageRepository {
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("inte_language");
    private static final LanguageRepository LANGUAGE_REPOSITORY = new LanguageRepository();

    public static LanguageRepository getInstance() {
        return LANGUAGE_REPOSITORY;
    }

    /**
     * Looks up the language whose number equals the request's language code. Returns its id, or
     * null when no such record exists.
     */
    public Long getLocaleId() {
        String locale = RequestContext.get().getLang();
        DynamicObject dy =  SERVICE_HELPER.queryOne("id", new QFilter("number",QCP.equals,locale));
        return dy == null ? null : dy.getLong("id");
    }
}
