/*
 * Declares one operation, saving an interview questionnaire object, and a static accessor that
 * resolves the implementation at run time.
 */
package kd.hr.htm.business.domain.service.interview;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.htm.business.domain.service.ServiceFactory;

/**
 * @description:面谈问卷保存Service
 */
public interface IInterviewAnswerService {
    /**
     * 获取实例
     *
     * @return 实例
     */
    static IInterviewAnswerService getInstance() {
        // The lookup is keyed by the interface class itself.
        return ServiceFactory.getService(IInterviewAnswerService.class);
    }

    /**
     * 保存
     *
     * @param answerDy 面谈问卷
     */
    void saveAnswer(DynamicObject answerDy);
}
