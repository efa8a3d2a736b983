/*
 * Fetches personnel data by delegating to other HR services. Direct superiors and person card
 * fields come from remote calls through HRMServiceHelper. Primary erman file records by employee
 * number come either from ErmanFileRepository or from a hspm business service call. No state is
 * kept, and each method passes its list straight through and casts the untyped result.
 */
package kd.hr.htm.business.domain.service.impl.apply;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.domain.service.apply.IPersonInfoService;
import kd.sdk.hr.hspm.business.repository.ErmanFileRepository;

public class PersonInfoServiceImpl implements IPersonInfoService {
	private static final Log LOGGER = LogFactory.getLog(PersonInfoServiceImpl.class);

    @Override
	public Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> depempIds) {
		// The remote call returns Object, so the map type here rests on the hrpi service's
		// contract and is not checked at the cast.
		@SuppressWarnings("unchecked")
		Map<Long, List<Map<String, Object>>> directSuperiorMap = (Map<Long, List<Map<String, Object>>>) HRMServiceHelper.invokeHRMPService(
                "hrpi", "IHRPIWorkRoleService", "getDirectSuperiorByDepempId", new Object[] {depempIds});
		return directSuperiorMap;
	}

    @Override
	public List<Map<String, Object>> getPersonCardFileds(List<Long> ermanfileIdList) {
		@SuppressWarnings("unchecked")
		final List<Map<String, Object>> personCardFields = (List<Map<String, Object>>) HRMServiceHelper
				.invokeHRService("hspm", "IHSPMService", "getCardFields", new Object[]{ermanfileIdList});
		return personCardFields;
	}

    @Override
    public DynamicObject[] listPrimaryErmanFilesByEmpnumber(List<String> empnumbers) {
        return ErmanFileRepository.listPrimaryErmanFilesByEmpnumber(empnumbers);
    }

    @Override
    public DynamicObject[] listPrimaryErmanFilesByEmpnumbers(List<String> empnumbers) {
        // Calls the hspm IHSPMService method of the same name as the repository call above, but
        // through invokeBizService, and casts the returned object to an array.
        return (DynamicObject[]) HRMServiceHelper.invokeBizService("hr","hspm", "IHSPMService", "listPrimaryErmanFilesByEmpnumber",
				new Object[] {empnumbers});
    }
}
