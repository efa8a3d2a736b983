/*
 * Declares the same lookup as IQuitHandleCheckService, but ServiceFactory resolves it by this
 * separate interface class.
 */
package kd.hr.htm.business.domain.service.handle;

import java.util.List;

import kd.hr.htm.business.domain.service.ServiceFactory;
import kd.hr.htm.business.domain.service.impl.handle.ActivityNode;

public interface IQuitHandleCheckSihcService {

	static IQuitHandleCheckSihcService getInstance() {
		return ServiceFactory.getService(IQuitHandleCheckSihcService.class);
	}

	List<ActivityNode> getActivityList(Long quitApplyId);
}
