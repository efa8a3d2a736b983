package kd.hr.htm.business.domain.service.blacklist;

import java.util.List;
import java.util.Map;

import kd.hr.htm.business.domain.service.ServiceFactory;

/**
 * <br/>黑名单service接口
 */
public interface IBlackListService {

    /**
     * This is one comma-separated field list split over two literals. The trailing comma after
     * quitstatus joins the two parts, so removing it would merge two field names into one.
     */
    String SELECTFIELDS = "name,person.number,org.name,cmphis.name,dephis,poshis,jobhis,quitstatus," +
                    "employee.id,aaffiliateadminorg,headsculpture,laborreltype";
    /**
     * Key name shared by callers that build or read black list parameter maps.
     */
    String ID_TYPE = "idtype";

    /**
     * Resolves the implementation through ServiceFactory by interface type.
     */
    static IBlackListService getInstance() {
        return ServiceFactory.getService(IBlackListService.class);
    }

    /**
     * 是否存在于离职人员黑名单
     * @param param  {name,idType,idno}
     * @return 是否存在于离职人员黑名单
     */
    Boolean isExistBlackList(Map<String,Object> param);

    /**
     * 是否存在于离职人员黑名单
     * @param employeeId 人员
     * @return 是否存在于离职人员黑名单
     */
    Boolean isExistBlackList(Long employeeId);

    /**
     * 获得离职人员黑名单编号
     * @param param {name,idType,idno}
     * @return 离职人员黑名单编号
     */
    String getBlackListNumber(Map<String,Object> param);

    /**
     * 查询离职人员黑名单
     * @param conditionParam 查询参数
     * @return 查询结果
     */
    List<Map<String,Object>> queryBlackListByFieldId(Map<String,Object> conditionParam);

    /**
     * 编辑离职人员黑名单
     * @param blackLists 编辑内容
     * @return 编辑结果
     */
    Boolean editBlackListBatch(List<Map<String,Object>> blackLists);

    /**
     * 加入离职黑名单
     */
    Boolean batchAddBlackList(List<Map<String,Object>> blackLists);

    /**
     * 从离职黑名单删除
     * @param blackList 删除内容
     * @return 删除结果
     */
    Boolean deleteBlackList(Map<String,Object> blackList);

    /**
     * 组装查询参数
     * @param quitFileInfoIds 离职档案ids
     * @param reason 加入黑名单原因
     * @param reasonDetail 加入黑名单原因说明
     * @return 查询参数
     */
    List<Map<String,Object>> buildBlackListParamMap(List<Long> quitFileInfoIds,String reason,String reasonDetail);
}
