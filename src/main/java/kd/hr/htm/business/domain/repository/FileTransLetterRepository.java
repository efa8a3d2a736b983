/*
 * Gives shared access to htm_filetransletterhandle records and implements IDomainRepository, so
 * callers that only need batch saves and blank records can use it. Reads either pass through to
 * one HRBaseServiceHelper or build QFilter conditions from record ids, the filetranstatus value,
 * the activity instance and the owning quit application. isAllFinished and isFinishedInProcess
 * inspect the other letter rows of an application. getByStatus fetches a single effective row
 * matched on the application's certissuestatus. The helper and the singleton are created once at
 * class load and hold no per-call state.
 */
package kd.hr.htm.business.domain.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.htm.common.enums.ActivityStatusEnum;

public class FileTransLetterRepository implements IDomainRepository {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("htm_filetransletterhandle"); //档案转出函
    private static final FileTransLetterRepository FILETRANSLETTER_REPOSITORY = new FileTransLetterRepository();

    public static FileTransLetterRepository getInstance() {
        return FILETRANSLETTER_REPOSITORY;
    }

    public DynamicObject queryOne(String fields, QFilter[] filters){
        return SERVICE_HELPER.queryOne(fields,filters);
    }
    public DynamicObject queryOne(String fields, Object id){
        return SERVICE_HELPER.queryOne(fields, id);
    }

    /**
     * Static, unlike the other readers, so it can be called without getInstance. It reads the
     * certificate-operation fields of the row whose id equals certifyId.
     */
    public static DynamicObject queryCertify(long certifyId){
        return SERVICE_HELPER.queryOne("lastoperate,certifylog,issuancetimes,operatelogid", new QFilter[]{new QFilter("id",QCP.equals,certifyId)});
    }

    /**
     * Keeps rows among ids whose filetranstatus equals status. Non-managers are further limited to
     * the activity instances in activityInsIds, while managers get every match.
     */
    public DynamicObject[] query(String fields, List<Long> ids, List<Long> activityInsIds,String status,Boolean isManager) {
        QFilter idFilter = new QFilter("id","in",ids);
        idFilter.and(new QFilter("filetranstatus","=",status));
        if (!isManager) {
            idFilter.and("activityins", "in", activityInsIds);
        }
        QFilter[] idFilterArray = {idFilter};
        return SERVICE_HELPER.query(fields, idFilterArray);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return SERVICE_HELPER.query(fields,filters);
    }

    /**
     * A Long argument binds to this overload rather than to the Object one above; both run the
     * same lookup.
     */
    public DynamicObject queryOne(String fields,Long pk) {
        return SERVICE_HELPER.queryOne(fields, pk);
    }

    public DynamicObject[] query(String fields, List<Long> ids) {
        QFilter idFilter = new QFilter("id","in",ids);
        QFilter[] idFilterArray = {idFilter};
        return SERVICE_HELPER.query(fields, idFilterArray);
    }

    /**
     * Writes a single record through updateDataOne, while update below passes an array to the
     * helper's update.
     */
    public void updateDataOne(DynamicObject fileTransLetter) {
        SERVICE_HELPER.updateDataOne(fileTransLetter);
    }

    public void update(DynamicObject[] dys) {
        SERVICE_HELPER.update(dys);
    }

    public void save(DynamicObject dy) {
        SERVICE_HELPER.saveOne(dy);
    }

    @Override
    public void save(DynamicObjectCollection dys) {
        SERVICE_HELPER.save(dys);
    }

    @Override
    public DynamicObject generateEmptyDynamicObject() {
        return SERVICE_HELPER.generateEmptyDynamicObject();
    }


    /**
     * Returns one row rather than an array. It adds iseffective = true as a separate filter, so
     * rows not marked effective are ignored. The status is matched against the application's
     * certissuestatus through the quitapply reference, not against this entity's own
     * filetranstatus. A null status accepts either PENDING or FINISHED.
     */
    public DynamicObject getByStatus(Long quitApplyId,String status) {
        QFilter applyFilter = new QFilter("quitapply",QCP.equals,quitApplyId);
        String fields = "id,quitapply.certissuestatus,activity.name,activityins.handlers,finishdate,createtime,triggertime";
        QFilter effectiveFilter = new QFilter("iseffective",QCP.equals,Boolean.TRUE);
        if (status != null) {
            return SERVICE_HELPER.queryOne(fields,
                    new QFilter[]{
                            effectiveFilter,
                            applyFilter.and(
                                    new QFilter("quitapply.certissuestatus",QCP.equals,status)
                            )
                    });
        } else {
            return SERVICE_HELPER.queryOne(fields,
                    new QFilter[]{
                            effectiveFilter,
                            applyFilter.and(
                                    new QFilter("quitapply.certissuestatus",QCP.in, new String[]{
                                            ActivityStatusEnum.PENDING.getStatus(),
                                            ActivityStatusEnum.FINISHED.getStatus()
                                    })
                            )
                    });
        }
    }

    /**
     * The entity name is repeated because count takes it as an argument, and it must stay equal to
     * the one in SERVICE_HELPER.
     */
    public int count(QFilter[] qFilters) {
        return SERVICE_HELPER.count("htm_filetransletterhandle",qFilters);
    }

    public boolean isExist(QFilter[] qFilter) {
        return SERVICE_HELPER.isExists(qFilter);
    }

    /**
     * True when no other letter row of the application is PENDING. Excluding id keeps the row
     * being completed from counting.
     */
    public boolean isAllFinished(Long applyId, Long id) {
        int length = SERVICE_HELPER.query(new QFilter[]{
                new QFilter("quitapply", QCP.equals, applyId).and(
                        new QFilter("filetranstatus", QCP.equals, ActivityStatusEnum.PENDING.getStatus()).and(
                                new QFilter("id",QCP.not_equals,id)
                        )
                )
        }).length;
        return length == 0;
    }

    /**
     * Any other row of the application that is not FINISHED makes this false. Unlike
     * isAllFinished, rows in statuses other than PENDING also block it.
     */
    public boolean isFinishedInProcess(Long applyId, Long id) {
        int length = SERVICE_HELPER.query(new QFilter[]{
                new QFilter("quitapply", QCP.equals, applyId).and(
                        new QFilter("filetranstatus", QCP.not_equals, ActivityStatusEnum.FINISHED.getStatus()).and(
                                new QFilter("id",QCP.not_equals,id)
                        )
                )
        }).length;
        return length == 0;
    }
}
