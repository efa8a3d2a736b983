/*
 * Reads business parameter values by key from the hpfs service IHPFSDevParamConfigService. The
 * two-argument form returns defaultVal when the fetched value is null or empty.
 */
package kd.hr.htm.business.application.impl;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.htm.business.application.IDevParamConfigExternalService;

/**
 * 参数配置-对外服务接口实现
 */
public class DevParamConfigExternalServiceImpl implements IDevParamConfigExternalService {

    @Override
    public String getValueByKey(String key) {
        return (String) HRMServiceHelper.invokeHRService("hpfs", "IHPFSDevParamConfigService",
                "queryBusinessValueByBusinessKey", new Object[]{key});
    }

    @Override
    public String getValueByKey(String key, String defaultVal) {
        String value = this.getValueByKey(key);
        // An empty string counts as unset, the same as null.
        return HRStringUtils.isNotEmpty(value) ? value : defaultVal;
    }
}
