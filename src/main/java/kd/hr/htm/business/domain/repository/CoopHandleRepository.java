/*
 * Gives shared access to htm_coophandle records through one HRBaseServiceHelper bound to that
 * entity, so every read, write and count goes to the same entity. Most methods pass straight
 * through to the helper. The others build QFilter conditions from record ids, the coopstatus
 * value, the activity instance and the owning quit application (quitapply) before delegating.
 * isAllFinished and isFinishedInProcess check the other handle rows of one application, and
 * getByStatus lists those rows with fixed fields and ordering. The helper and the single instance
 * are created once at class load and hold no per-call state.
 */
package kd.hr.htm.business.domain.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.htm.common.enums.ActivityStatusEnum;

public class CoopHandleRepository {
    /**
     * Built once and shared by every caller of getInstance; the entity name must stay equal to the
     * one passed in count.
     */
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("htm_coophandle");
    private static final CoopHandleRepository COOP_HANDLE_REPOSITORY = new CoopHandleRepository();

    public static CoopHandleRepository getInstance() {
        return COOP_HANDLE_REPOSITORY;
    }

    public DynamicObject queryOne(String fields, Object id) {
        return SERVICE_HELPER.queryOne(fields, id);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        return SERVICE_HELPER.queryOne(fields, filters);
    }

    /**
     * Returns rows among ids whose coopstatus equals status. When isManager is false, the rows
     * must also belong to one of activityInsIds, so a non-manager sees only the handles of the
     * activity instances listed for them.
     */
    public DynamicObject[] query(String fields, List<Long> ids, List<Long> activityInsIds, String status,Boolean isManager) {
        QFilter idFilter = new QFilter("id","in",ids);
        idFilter.and(new QFilter("coopstatus","=",status));
        // Managers skip the activity-instance restriction and get every matching id.
        if (!isManager) {
            idFilter.and("activityins", "in", activityInsIds);
        }
        QFilter[] idFilterArray = {idFilter};
        return SERVICE_HELPER.query(fields, idFilterArray);
    }

    public DynamicObject[] query(String fields, List<Long> ids) {
        QFilter idFilter = new QFilter("id","in",ids);
        QFilter[] idFilterArray = {idFilter};
        return SERVICE_HELPER.query(fields, idFilterArray);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return SERVICE_HELPER.query(fields, filters);
    }

    public DynamicObject[] query(String fields, QFilter[] filters,String orderBy) {
        return SERVICE_HELPER.query(fields, filters, orderBy);
    }

    public void update(DynamicObject[] dys) {
        SERVICE_HELPER.update(dys);
    }
    public void updateOne(DynamicObject dy) {
        SERVICE_HELPER.updateOne(dy);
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
     * True when no other row of the same application is still PENDING. Leaving out id stops the
     * handle being completed now from counting against itself. Rows in any status other than
     * PENDING do not block the result.
     */
    public boolean isAllFinished(Long applyId, Long id) {
        int length = SERVICE_HELPER.query(new QFilter[]{
                new QFilter("quitapply", QCP.equals, applyId).and(
                        new QFilter("coopstatus", QCP.equals, ActivityStatusEnum.PENDING.getStatus()).and(
                                new QFilter("id",QCP.not_equals,id)
                        )
                )
        }).length;
        return length == 0;
    }

    /**
     * Stricter than isAllFinished, because any other row of the application that is not FINISHED
     * makes this false. For example, take row 1 (PENDING), row 2 (FINISHED) and row 3 in some
     * other status, and check id 1: isAllFinished returns true, but this returns false because of
     * row 3.
     */
    public boolean isFinishedInProcess(Long applyId, Long id) {
        int length = SERVICE_HELPER.query(new QFilter[]{
                new QFilter("quitapply", QCP.equals, applyId).and(
                        new QFilter("coopstatus", QCP.not_equals, ActivityStatusEnum.FINISHED.getStatus()).and(
                                new QFilter("id",QCP.not_equals,id)
                        )
                )
        }).length;
        return length == 0;
    }

    /**
     * Reads the application's handle rows with the fields a progress view needs, including the
     * handlers' pictures. A non-null status returns only rows in that status, ordered by
     * modifytime. A null status returns PENDING and FINISHED rows together, grouped by coopstatus
     * and then ordered by modifytime.
     */
    public DynamicObject[] getByStatus(Long quitApplyId, String status) {
        QFilter applyFilter = new QFilter("quitapply",QCP.equals,quitApplyId);
        String fields = "id,coopstatus,activity.name,activityins.handlers,finishdate,createtime,triggertime,activityins.handlers.picturefield";

        if (status != null) {
            return SERVICE_HELPER.query(fields,
                    new QFilter[]{
                            applyFilter.and(
                                    new QFilter("coopstatus",QCP.equals,status)
                            )
                    },"modifytime asc");
        }
        else {
            return SERVICE_HELPER.query(fields,
                    new QFilter[]{
                            applyFilter.and(
                                    new QFilter("coopstatus",QCP.in,new String[]{
                                            ActivityStatusEnum.PENDING.getStatus(),
                                            ActivityStatusEnum.FINISHED.getStatus()
                                    })
                            )
                    },"coopstatus asc,modifytime asc");
        }
    }

    /**
     * The entity name is repeated because the helper's count takes it as an argument.
     */
    public int count(QFilter[] qFilters) {
        return SERVICE_HELPER.count("htm_coophandle",qFilters);
    }

    public boolean isExist(QFilter[] qFilter) {
        return SERVICE_HELPER.isExists(qFilter);
    }
}
