package kd.hr.htm.business.domain.service.apply;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.htm.business.domain.service.ServiceFactory;

/**
 * @Description 离职申请单列表服务接口类
 */
public interface IQuitApplyListService {

    /**
     * Resolves the implementation through ServiceFactory. The header and data methods come in
     * pairs for the commit, uncommit and operate-result exports. The commit data takes per-index
     * results plus per-index person-change messages, while the uncommit data takes only per-index
     * messages.
     */
    static IQuitApplyListService getInstance() {
        return ServiceFactory.getService(IQuitApplyListService.class);
    }

    /**
     * @Description 初始化离职申请单提交excel表头
     **/
    List<HRExportHeadObject> initCommitConfirmExcelHead();

    /**
     * @Description 初始化离职申请单提交结果excel数据
     **/
    List<Map<String, Object>> initCommitConfirmExportData(DynamicObject[] quitApplies, Map<Integer, Tuple<Boolean, String>> result, Map<Integer, String> perChgLog);

    /**
     * @Description 初始化离职申请单撤销excel表头
     **/
    List<HRExportHeadObject> inituncommitConfirmExcelHead();

    /**
     * @Description 初始化离职申请单撤销结果excel数据
     **/
    List<Map<String, Object>> inituncommitConfirmExportData(DynamicObject[] quitApplies, Map<Integer, String> result);

    /**
     * @Description 初始化离职申请单操作结果excel表头
     **/
    List<HRExportHeadObject> initOperateResultExcelHead();

    /**
     * @Description 初始化离职申请单操作结果excel数据
     **/
    List<Map<String, Object>> initOperateResutlExportData(List<Object> successIds, List<Object> failIds);

    /**
     * @Description 构建离职申请单操作结果
     **/
    Map<String, Object> buildOperateResultMap(List<Object> successIds, List<Object> failIds);
}
