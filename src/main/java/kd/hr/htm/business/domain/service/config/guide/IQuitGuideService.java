/*
 * Declares a batch send of guide messages for quit bills, with the implementation resolved through
 * ServiceFactory.
 */
package kd.hr.htm.business.domain.service.config.guide;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.htm.business.domain.service.ServiceFactory;

public interface IQuitGuideService {
    static IQuitGuideService getInstance() {
        return ServiceFactory.getService(IQuitGuideService.class);
    }

    void sendGuideMsg(DynamicObject[] quitBills);

}
