/*
 * Declares a lookup of the activity nodes for one quit apply id, with the implementation resolved
 * through ServiceFactory.
 */
package kd.hr.htm.business.domain.service.handle;

import java.util.List;

import kd.hr.htm.business.domain.service.ServiceFactory;
import kd.hr.htm.business.domain.service.impl.handle.ActivityNode;

public interface IQuitHandleCheckService {

    static IQuitHandleCheckService getInstance() {
        return ServiceFactory.getService(IQuitHandleCheckService.class);
    }

    List<ActivityNode> getActivityList(Long quitApplyId);
}
