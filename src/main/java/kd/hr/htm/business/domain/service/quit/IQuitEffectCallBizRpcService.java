package kd.hr.htm.business.domain.service.quit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.htm.business.domain.service.ServiceFactory;

/**
 * @description: 执行离职生效时 rpc调用服务
 *
 */
public interface IQuitEffectCallBizRpcService {

    /**
     * 获取实例
     *
     * @return 实例
     */
    static IQuitEffectCallBizRpcService getInstance() {
        // Looked up by interface class through ServiceFactory. callRpcService takes a single
        // DynamicObject, while the revoke counterpart takes an array.
        return ServiceFactory.getService(IQuitEffectCallBizRpcService.class);
    }

    /**
     * @param quitApply
     * @return void
     * @description 执行离职生效时 业务回调 rpc服务处理 // 不能抛出异常
     */
    void callRpcService(DynamicObject quitApply);


}
