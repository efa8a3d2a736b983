/*
 * Gives shared access to htm_interviewhandle records through one HRBaseServiceHelper, so every
 * read, write and count goes to that entity. Plain reads and writes pass straight through. The
 * filtered queries combine record ids, the interviewstatus value, the activity instance and the
 * owning quit application. isAllFinished and isFinishedInProcess look at the other interview rows
 * of the same application to decide whether that stage is complete. getByStatus lists those rows
 * in a fixed order. The helper and the singleton are built once at class load and keep no per-call
 * state.
 */
package kd.hr.htm.business.domain.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.htm.common.enums.ActivityStatusEnum;

public class InterviewRepository {
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("htm_interviewhandle");
    private static final InterviewRepository INTERVIEW_REPOSITORY = new InterviewRepository();

    public static InterviewRepository getInstance() {
        return INTERVIEW_REPOSITORY;
    }

    public DynamicObject queryOne(String fields, QFilter[] filters){
        return SERVICE_HELPER.queryOne(fields,filters);
    }

    public DynamicObject queryOne(String fields, Object id){
        return SERVICE_HELPER.queryOne(fields, id);
    }

    /**
     * Returns rows among ids whose interviewstatus equals status. When isManager is false, they
     * must also belong to one of activityInsIds, so a non-manager only sees interviews on the
     * activity instances given for them.
     */
    public DynamicObject[] query(String fields, List<Long> ids, List<Long> activityInsIds,String status,Boolean isManager) {

        QFilter idFilter = new QFilter("id","in",ids);
        idFilter.and(new QFilter("interviewstatus","=",status));

        // Managers skip this restriction and get every matching id.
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
        return SERVICE_HELPER.query(fields,filters);
    }


    /**
     * True when no other interview row of the application is PENDING; excluding id keeps the row
     * being finished from counting. For example, if an application has rows 5 (PENDING) and 6
     * (FINISHED), checking id 5 returns true.
     */
    public boolean isAllFinished(Long applyId, Long id) {
        int length = SERVICE_HELPER.query(new QFilter[]{
                new QFilter("quitapply", QCP.equals, applyId).and(
                        new QFilter("interviewstatus", QCP.equals, ActivityStatusEnum.PENDING.getStatus()).and(
                                new QFilter("id",QCP.not_equals,id)
                        )
                )
        }).length;
        return length == 0;
    }

    /**
     * False when any other row of the application is in any status except FINISHED. This is a
     * stricter test than isAllFinished, which only looks for PENDING rows.
     */
    public boolean isFinishedInProcess(Long applyId, Long id) {
        int length = SERVICE_HELPER.query(new QFilter[]{
                new QFilter("quitapply", QCP.equals, applyId).and(
                        new QFilter("interviewstatus", QCP.not_equals, ActivityStatusEnum.FINISHED.getStatus()).and(
                                new QFilter("id",QCP.not_equals,id)
                        )
                )
        }).length;
        return length == 0;
    }

    public void save(DynamicObject dy) {
        SERVICE_HELPER.saveOne(dy);
    }

    public void save(DynamicObjectCollection dys) {
        SERVICE_HELPER.save(dys);
    }


    /**
     * The array form uses the helper's update, while the single form below uses updateOne.
     */
    public void update(DynamicObject[] dys) {
        SERVICE_HELPER.update(dys);
    }

    public void update(DynamicObject dy) {
        SERVICE_HELPER.updateOne(dy);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return SERVICE_HELPER.generateEmptyDynamicObject();
    }

    /**
     * Reads the application's interview rows for display. A non-null status keeps only that
     * status, ordered by modifytime. A null status returns PENDING and FINISHED rows, grouped by
     * interviewstatus and then ordered by modifytime.
     */
    public DynamicObject[] getByStatus(Long quitApplyId, String status) {
        QFilter applyFilter = new QFilter("quitapply",QCP.equals,quitApplyId);
        String fields = "id,interviewstatus,activity.name,activityins.handlers,finishdate,createtime,triggertime";

        if (status != null) {
            return SERVICE_HELPER.query(fields,
                    new QFilter[]{
                            applyFilter.and(
                                    new QFilter("interviewstatus",QCP.equals,status)
                            )
                    },"modifytime asc");
        } else {
            return SERVICE_HELPER.query(fields,
                    new QFilter[]{
                            applyFilter.and(
                                    new QFilter("interviewstatus",QCP.in, new String[]{
                                            ActivityStatusEnum.PENDING.getStatus(),
                                            ActivityStatusEnum.FINISHED.getStatus()
                                    })
                            )
                    },"interviewstatus asc,modifytime asc");
        }
    }

    /**
     * The entity name is passed again because count takes it as an argument; it must match
     * SERVICE_HELPER.
     */
    public int count(QFilter[] qFilters) {
        return SERVICE_HELPER.count("htm_interviewhandle",qFilters);
    }

    public boolean isExist(QFilter[] qFilter) {
        return SERVICE_HELPER.isExists(qFilter);
    }

}
