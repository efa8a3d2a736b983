/*
 * Declares quit confirmation for one apply id or for a batch of bills, plus builders of certify
 * and interview parameter maps per apply id.
 */
package kd.hr.htm.business.domain.service.handle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.htm.business.domain.service.ServiceFactory;

public interface IQuitHandleService {



    static IQuitHandleService getInstance() {
        return ServiceFactory.getService(IQuitHandleService.class);
    }


    void confirmQuit(Long quitApplyId);

    /**
     * The batch form takes loaded bills rather than ids and returns a list of Long ids, while the
     * single-id form returns nothing.
     */
    List<Long> confirmQuit(DynamicObject[] dynamicObjects);

    /**
     * 构建离职证明参数
     *
     * @param quitapplyId 离职申请id
     * @return 离职证明参数
     */
    List<Map<String, Object>> getCertifyMap(Long quitapplyId);

    /**
     * 创建面谈记录
     * @param quitapplyId 离职申请Id
     * @return 返回面谈
     */
    List<Map<String, Object>> getInterviewMap(Long quitapplyId);

}
