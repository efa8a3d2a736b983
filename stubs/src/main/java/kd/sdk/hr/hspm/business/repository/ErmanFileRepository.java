// Stand-in for the host platform: the personnel-file (hspm) repository. Primary files are what the
// hspm service IHSPMService.listPrimaryErmanFilesByEmpnumber answers (registered by the host's part
// through HRMServiceHelper); no answer gives none.
package kd.sdk.hr.hspm.business.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class ErmanFileRepository {

    public static DynamicObject[] listPrimaryErmanFilesByEmpnumber(List<String> empnumbers) {
        Object files = HRMServiceHelper.invokeBizService("hr", "hspm", "IHSPMService", "listPrimaryErmanFilesByEmpnumber",
                new Object[]{empnumbers});
        return files == null ? new DynamicObject[0] : (DynamicObject[]) files;
    }
}
