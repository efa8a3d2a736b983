// Stand-in for the host platform: developer parameters of the person-change (hpfs) application.
// The value is what the hpfs service IHPFSDevParamConfigService.queryBusinessValueByBusinessKey
// answers (registered by the host's part through HRMServiceHelper); no value gives no row.
package kd.sdk.hr.hpfs.business.config.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class DevParamConfigRepository {

    public static DynamicObject queryConfigByBusinessKey(String businessKey) {
        Object value = HRMServiceHelper.invokeHRService("hpfs", "IHPFSDevParamConfigService",
                "queryBusinessValueByBusinessKey", new Object[]{businessKey});
        if (value == null) {
            return null;
        }
        DynamicObject config = new HRBaseServiceHelper("hpfs_devparamconfig").generateEmptyDynamicObject();
        config.set("businesskey", businessKey);
        config.set("businessvalue", value);
        return config;
    }
}
