/*
 * Declares a data service contract, resolved through ServiceFactory by getInstance, for rolling
 * back bill data by bill id, change action id and bill number, and for reading change-rule
 * collections by action id.
 */
package kd.hr.htm.business.domain.service.hpfs;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.htm.business.domain.service.ServiceFactory;

public interface IHpfsDataDomainService {

    static IHpfsDataDomainService getInstance() {
        return ServiceFactory.getService(IHpfsDataDomainService.class);
    }

    String dataRollback(Long billId, Long chgActionId, String billNo);

    Map<Long, Map<String, DynamicObjectCollection>> getNewChgRuleByActionIds(List<Long> actionIds);

    DynamicObjectCollection gettNewChgRuleMapDefultValues(Long actionId, String fieldKey);

}
