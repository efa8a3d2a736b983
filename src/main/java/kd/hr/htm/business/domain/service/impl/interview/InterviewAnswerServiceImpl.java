/*
 * Saves the answers held on an interview-handle record into a separate answer record that is keyed
 * by the handle's id. It looks up the existing answer record by that id. If there is none, it
 * creates one and links it to the handle. It copies the eight answer fields across, then inserts
 * the record if it is new or updates it otherwise.
 */
package kd.hr.htm.business.domain.service.impl.interview;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.htm.business.domain.repository.InterviewAnswerRepository;
import kd.hr.htm.business.domain.service.interview.IInterviewAnswerService;

/**
 * <p>
 * 面试的业务操作，不直接连接数据，提供给其他service使用。
 * </p>
 */
public class InterviewAnswerServiceImpl implements IInterviewAnswerService {

	private static final Log LOGGER = LogFactory.getLog(InterviewAnswerServiceImpl.class);

    @Override
    public void saveAnswer(DynamicObject interviewDy) {
        // The handle's own id is the link value stored in the answer record's interviewhandle
        // field, so each handle has at most one answer record found through it.
        Long handleId = interviewDy.getLong("id");
        // The select list includes id and interviewhandle along with the answer fields, so a later
        // update keeps the record's identity and link.
        DynamicObject dy = InterviewAnswerRepository.getInstance().queryByHandleId(
                "id,interviewhandle," +
                        "answerone,answeronedetail," +
                        "answertwo,answertwodetail," +
                        "answerthree," +
                        "answerfour," +
                        "answerfive,answerfivedetail",
                handleId);
        boolean isNew = false;
        // A null result means no answer record exists yet for this handle, so a fresh one is
        // created and marked new.
        if(dy == null){
            dy = InterviewAnswerRepository.getInstance().generate();
            dy.set("interviewhandle",handleId);
            isNew = true;
        }
        // Each field is copied as it stands, so a null on the handle overwrites any earlier
        // answer.
        dy.set("answerone",interviewDy.get("answerone"));
        dy.set("answeronedetail",interviewDy.get("answeronedetail"));
        dy.set("answertwo",interviewDy.get("answertwo"));
        dy.set("answertwodetail",interviewDy.get("answertwodetail"));
        dy.set("answerthree",interviewDy.get("answerthree"));
        dy.set("answerfour",interviewDy.get("answerfour"));
        dy.set("answerfive",interviewDy.get("answerfive"));
        dy.set("answerfivedetail",interviewDy.get("answerfivedetail"));
        // The isNew flag picks insert for a freshly generated record and update for one that was
        // loaded.
        if(isNew){
            InterviewAnswerRepository.getInstance().save(dy);
        }else {
            InterviewAnswerRepository.getInstance().update(dy);
        }
    }

}
