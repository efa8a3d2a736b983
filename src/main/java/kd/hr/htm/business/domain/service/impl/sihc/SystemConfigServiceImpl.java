package kd.hr.htm.business.domain.service.impl.sihc;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.domain.service.sihc.ISystemConfigService;

/**
 * @ClassName SystemConfigServiceImpl
 * @Description 系统配置表系统配置表
 */
public class SystemConfigServiceImpl implements ISystemConfigService {

    @Override
    public Boolean enableSihc() {
        // 调用soecs系统配置服务判断是否启用sihc
        // Passes on the remote result as is; a null result stays null, and callers unboxing it
        // must allow for that.
        return (Boolean) HRMServiceHelper.invokeHRMPService("soecs", "SystemConfigMService", "enableSihc", new Object[]{});
    }
}
