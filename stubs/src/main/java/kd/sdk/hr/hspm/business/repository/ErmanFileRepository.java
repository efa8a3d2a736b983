// Stand-in for the host platform: the personnel-file (hspm) repository, read locally. The primary files
// are the hspm_ermanfile rows of the stand-in store (put there by the host's part), found by empnumber.
package kd.sdk.hr.hspm.business.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ErmanFileRepository {

    public static DynamicObject[] listPrimaryErmanFilesByEmpnumber(List<String> empnumbers) {
        return new HRBaseServiceHelper("hspm_ermanfile").query("", new QFilter[]{new QFilter("empnumber", QCP.in, empnumbers)});
    }
}
