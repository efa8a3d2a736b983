/*
 * Reads and writes htm_interviewanswer records through one shared HRBaseServiceHelper, and can
 * find the answer linked to an interview handle.
 */
package kd.hr.htm.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class InterviewAnswerRepository {
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("htm_interviewanswer");
    private static final InterviewAnswerRepository INTERVIEW_ANSWER_REPOSITORY = new InterviewAnswerRepository();

    public static InterviewAnswerRepository getInstance() {
        return INTERVIEW_ANSWER_REPOSITORY;
    }

    public DynamicObject queryOne(String fields,Object id) {
        return SERVICE_HELPER.queryOne(fields, id);
    }

    /**
     * Matches on the interviewhandle reference rather than the answer's own id. Only one record is
     * returned, even if several answers point to the same handle.
     */
    public DynamicObject queryByHandleId(String fields, Long handleId) {
        return SERVICE_HELPER.queryOne(fields, new QFilter[]{
                new QFilter("interviewhandle",QCP.equals,handleId)
        });
    }

    public void update(DynamicObject dy) {
        SERVICE_HELPER.updateOne(dy);
    }

    public void save(DynamicObject dy) {
        SERVICE_HELPER.saveOne(dy);
    }

    /**
     * Gives a blank htm_interviewanswer record to fill in and pass to save.
     */
    public DynamicObject generate() {
        return SERVICE_HELPER.generateEmptyDynamicObject();
    }

}
