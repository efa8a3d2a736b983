/*
 * Declares one query, whether the outsourced-service option is enabled, returned as a boxed
 * Boolean; the implementation is resolved through ServiceFactory by interface class.
 */
package kd.hr.htm.business.domain.service.sihc;

import kd.hr.htm.business.domain.service.ServiceFactory;

/**
 * @description:外包系统配置参数查询Service
 */
public interface ISystemConfigService {
    /**
     * 获取SystemConfigService实例
     *
     * @return 实例
     */
    static ISystemConfigService getInstance() {
        return ServiceFactory.getService(ISystemConfigService.class);
    }

    /**
     * 外服是否启用参数
     *
     * @return true:启用
     */
    Boolean enableSihc();

}
