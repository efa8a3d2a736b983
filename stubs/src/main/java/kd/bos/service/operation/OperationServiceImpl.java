// Stand-in for the host platform: the operation service; it runs through OperationServiceHelper.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperationServiceImpl {
    public OperationResult invokeOperation(String opKey, String entity, Object[] ids, OperateOption option) {
        return OperationServiceHelper.executeOperate(opKey, entity, ids, option);
    }
}
