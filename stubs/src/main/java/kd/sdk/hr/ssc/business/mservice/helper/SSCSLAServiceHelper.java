// Stand-in for the host platform: SLA data of shared-service (ssc) tasks. The answer is what the
// ssc service ISSCSLAService.getSLAInfoByIds gives (registered by the host's part through
// HRMServiceHelper, a Map<Long, SLATimeInfoDTO> by task id); no answer gives an empty map.
package kd.sdk.hr.ssc.business.mservice.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.sdk.hr.ssc.common.dto.SLATimeInfoDTO;

public class SSCSLAServiceHelper {

    @SuppressWarnings("unchecked")
    public static Map<Long, SLATimeInfoDTO> getSLAInfoByIds(List<Long> taskIds) {
        Object infos = HRMServiceHelper.invokeHRService("ssc", "ISSCSLAService", "getSLAInfoByIds", new Object[]{taskIds});
        return infos == null ? new HashMap<>() : (Map<Long, SLATimeInfoDTO>) infos;
    }
}
