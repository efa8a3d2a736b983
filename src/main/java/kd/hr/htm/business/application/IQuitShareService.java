package kd.hr.htm.business.application;

import java.util.List;
import java.util.Map;

public interface IQuitShareService {

    static IQuitShareService getInstance() {
        return ServiceFactory.getService(IQuitShareService.class);
    }

    /**
     * 离职办码值转换
     * @param paramMap
     * @return
     */
    Map<String, Object> getButtonViewByActivityId(Map<String, Object> paramMap);

    /**
     * 校验离职事务，校验成功状态推送显示校验按钮
     * @param quitIds
     * @return
     */
    Map<String, Object> preValidateCertify(List<Long> quitIds);

    /**
     * 获取离职校验和离职核算批量操作参数
     * @param billFormId
     * @param operationKey
     * @param certifyId
     * @param certifyMap
     * @return
     */
    Map<String, Object> getShowParameterForCertify(String billFormId, String operationKey, Long certifyId, Map<String, Object> certifyMap);

}
