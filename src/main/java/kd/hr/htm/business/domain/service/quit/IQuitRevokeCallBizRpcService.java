package kd.hr.htm.business.domain.service.quit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.htm.business.domain.service.ServiceFactory;

/**
 * @description: 撤销离职时 rpc调用服务
 *
 */
public interface IQuitRevokeCallBizRpcService {

    /**
     * 获取实例
     *
     * @return 实例
     */
    static IQuitRevokeCallBizRpcService getInstance() {
        // Looked up by interface class through ServiceFactory. callRpcService takes an array of
        // DynamicObject, unlike the effect-time service, which takes one object.
        return ServiceFactory.getService(IQuitRevokeCallBizRpcService.class);
    }

    /**
     * @param quitApplies
     * @return void
     * @description 撤销离职时 业务回调 rpc服务处理
     */
    void callRpcService(DynamicObject[] quitApplies);
}
