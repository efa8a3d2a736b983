/*
 * Singleton repository over "htm_admintroletter" that implements IDomainRepository. Each method
 * delegates to one shared static HRBaseServiceHelper; some add a fixed field list or an id filter.
 */
package kd.hr.htm.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AdminTroLetterRepository implements IDomainRepository {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("htm_admintroletter");

    private static final AdminTroLetterRepository ADMIN_TRO_LETTER_REPOSITORY = new AdminTroLetterRepository();

    public static AdminTroLetterRepository getInstance() {
        return ADMIN_TRO_LETTER_REPOSITORY;
    }

    /**
     * Saves a whole collection through the interface contract; the DynamicObject overload below
     * saves a single record.
     */
    @Override
    public void save(DynamicObjectCollection dys) {
        SERVICE_HELPER.save(dys);
    }

    @Override
    public DynamicObject generateEmptyDynamicObject() {
        return SERVICE_HELPER.generateEmptyDynamicObject();
    }

    public void save(DynamicObject dy) {
        SERVICE_HELPER.saveOne(dy);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        return SERVICE_HELPER.queryOne(fields, filters);
    }

    /**
     * Looks up one letter by id with a fixed field list that reaches into the linked quit apply's
     * quitstatus.
     */
    public DynamicObject queryAdminTroLetter(long adminTroLetterId) {
        return SERVICE_HELPER.queryOne("lastoperate,certifylog,issuancetimes,operatelogid,quitapply.quitstatus",
                new QFilter[] {new QFilter("id", QCP.equals, adminTroLetterId)});
    }

    /**
     * Primary-key variant with a caller-chosen field list; AdminTroLetterLogRepository uses it to
     * read "person".
     */
    public DynamicObject queryOne(String fields, Long pk) {
        return SERVICE_HELPER.queryOne(fields, pk);
    }

    public void updateDataOne(DynamicObject adminTroLetter) {
        SERVICE_HELPER.updateDataOne(adminTroLetter);
    }

    public boolean isExist(QFilter[] qFilter) {
        return SERVICE_HELPER.isExists(qFilter);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return SERVICE_HELPER.query(fields, filters);
    }

}
