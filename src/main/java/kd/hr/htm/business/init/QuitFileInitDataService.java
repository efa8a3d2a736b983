/*
 * Validates and saves imported quit-file (离职档案) initialization rows. Validation resolves each
 * row's employee number to an employee id through the hrpi employee service. It then records one
 * message per source row: an error when the employee is missing, is not in the required
 * labor-relation status period, or already has a quit file, and success otherwise. Saving reruns
 * that validation, drops entities whose source row failed, sets the employee reference, defaults
 * and audit fields, and saves the rest in one batch. Results are shared through the inherited init
 * output parameter, whose messages are keyed by source row id.
 */
package kd.hr.htm.business.init;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.init.AbstractInitDomainDataService;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.htm.business.domain.repository.QuitFileInfoHelper;
import kd.hr.htm.common.constants.PreSetDataValueConstants;
import kd.hr.htm.common.utils.ObjectUtils;

/**
 * desc:离职档案信息初始化校验保存
 */
public class QuitFileInitDataService extends AbstractInitDomainDataService {

    /**
     * Only the employee number is read from existing quit files, because they are matched back to
     * rows by number.
     */
    private static final String QUITFILE_SELECT_FIELDS = "employee.empnumber";
    /**
     * Path of the labor-relation status period id inside each status object returned by
     * getEmployeeStatus.
     */
    private static final String LAB_REL_STATUS_PRD_ID = "labrelstatusprd.id";

    @Override
    public void validate() {
        // Validation only records a success or error message per source row in the init output; it
        // changes no data.
        employeeUniqueVal();
    }

    @Override
    public void save() {
        // 获取通过校验的离职档案信息
        Map<String, Object> map = getInfoWithDynamicObject();
        List<DynamicObject> result = (List<DynamicObject>) map.get("data");
        // idmapping maps each quit-file entity id to the set of source row ids it came from;
        // removeUnpassedData uses it to find each entity's row result.
        Map<Long, HashSet<Long>> idmapping = (Map<Long, HashSet<Long>>) map.get("idmapping");
        // Rerunning the checks fills the init output with per-row results, which
        // removeUnpassedData reads next.
        employeeUniqueVal();
        // 过滤掉校验不通过的数据
        removeUnpassedData(result, idmapping);
        // Employee ids are looked up again from each entity's number field; a number that no
        // longer resolves leaves employee set to null.
        setEmployeeByNumber(result);
        setInitDefalutValue(result);
        // Audit fields are set after filtering, so only entities about to be saved are touched.
        setCreateInfo(result);
        QuitFileInfoHelper.getInstance().save(result.toArray(new DynamicObject[result.size()]));
    }

    private void setCreateInfo(List<DynamicObject> result) {
        result.stream().forEach(quitfile -> {
            Long userId = RequestContext.get().getCurrUserId();
            // Creator and modifier are both the current user; createtime and modifytime each get
            // their own new Date, so they can differ by a few milliseconds.
            quitfile.set("creator", userId);
            quitfile.set("createtime", new Date());
            quitfile.set("modifier", userId);
            quitfile.set("modifytime", new Date());
        });
    }

    private void employeeUniqueVal() {
        Map<String, Object> map = getInfoWithMap();
        List<Map<String, Object>> result = (List<Map<String, Object>>) map.get("data");
        List<String> numbers = new ArrayList<>(result.size());
        result.stream().forEach(midTableMap -> {
            String number = (String) midTableMap.get("number");
            numbers.add(number);
        });
        // Numbers the personnel service does not know are absent from this map, and the loop below
        // reports them as a missing employee.
        Map<String, Long> employeeIdMap = getEmployeeByNumber(numbers);
        List<Long> employeeIdList = new ArrayList<>(employeeIdMap.values());

        // 获取员工业务状态信息
        Map<String, Tuple<Boolean, String>> employeeValMap = employeeValidate(employeeIdMap);

        // 获取工号和离职档案的map
        Map<String, DynamicObject> existQuitFileMap = getQuitFileByEmployee(employeeIdList);
        // Checks run in a fixed order and each failure returns at once, so every row gets exactly
        // one message: missing employee, wrong status period, existing quit file, or success.
        result.stream().forEach(midTableMap -> {
            Long id = (Long) midTableMap.get("id");
            String number = (String) midTableMap.get("number");
            if (null == employeeIdMap.get(number)) {
                getInitOutParam().addErrorMsg(id, ResManager.loadKDString("该离职人员不存在。","QuitFileInitDataService_0","hr-htm-business",new Object[0]));
                return;
            }
            Tuple<Boolean, String> employeeVal = employeeValMap.get(number);
            // A row with no status tuple is treated as passing this check.
            if (employeeVal != null && !employeeVal.item1) {
                getInitOutParam().addErrorMsg(id, employeeVal.item2);
                return;
            }
            // Matched by employee number, the same key used when existQuitFileMap was built.
            if (existQuitFileMap.containsKey(number)) {
                getInitOutParam().addErrorMsg(id, ResManager.loadKDString("已存在该离职人员的离职信息，不允许重复导入。","QuitFileInitDataService_1","hr-htm-business",new Object[0]));
                return;
            }
            getInitOutParam().addSuccessMsg(id, "", "");
        });
    }

    /**
     * 过滤掉校验后得到的错误数据
     *
     * @param quitFileDyList 离职档案
     * @param idmapping      id映射
     */
    private void removeUnpassedData(List<DynamicObject> quitFileDyList, Map<Long, HashSet<Long>> idmapping) {
        // 过滤掉校验不通过的数据
        Map<Long, InitOutMessage> initOutMessageMap = getInitOutParam().getData();
        // An explicit iterator lets failed entities be removed from the caller's list in place.
        Iterator<DynamicObject> iterator = quitFileDyList.iterator();
        while (iterator.hasNext()) {
            DynamicObject quitFileDy = iterator.next();
            Long quitFileId = quitFileDy.getLong("id");
            // idmapping.get(xxx)合法业务中肯定存在
            InitOutMessage initOutMessage = initOutMessageMap.get(idmapping.get(quitFileId).stream().findFirst().get());
            // An entity with no recorded message is kept, as is one whose message reports success;
            // only a recorded failure removes it.
            if (initOutMessage == null || initOutMessage.getSuccess()) {
                continue;
            }
            iterator.remove();
        }
    }

    private void setEmployeeByNumber(List<DynamicObject> quitFileList) {
        // Keying by number merges entities that share a number, but the loop below still assigns
        // an employee to every entity in the list.
        Map<String, DynamicObject> quitFileMap = Maps.newHashMapWithExpectedSize(quitFileList.size());
        quitFileList.stream().forEach(quitFile -> {
            String number = quitFile.getString("number");
            quitFileMap.put(number, quitFile);
        });
        Map<String, Long> employeeMap = getEmployeeByNumber(quitFileMap.keySet().stream().collect(Collectors.toList()));
        Iterator<DynamicObject> iterator = quitFileList.iterator();
        while (iterator.hasNext()) {
            DynamicObject quitFile = iterator.next();
            String number = quitFile.getString("number");
            quitFile.set("employee", employeeMap.get(number));
        }
    }

    private Map<String, Long> getEmployeeByNumber(List<String> numbers) {
        // Remote call to the hrpi employee service; each returned map supplies empnumber and id.
        List<Map<String, Object>> employeeList = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIEmployeeService",
                "listEmployeesByNumber", new Object[]{numbers});
        // An empty reply gives an empty map, so every number is then reported as a missing
        // employee.
        if (ObjectUtils.isEmpty(employeeList)) {
            return new HashMap<>();
        }
        Map<String, Long> employeeNumberMap = Maps.newHashMapWithExpectedSize(employeeList.size());
        // 获取工号对应员工id
        employeeList.stream().forEach(employeeMap -> {
            // If two returned employees share a number, the later one in the reply wins.
            employeeNumberMap.put((String) employeeMap.get("empnumber"), (Long) employeeMap.get("id"));
        });
        return employeeNumberMap;
    }

    /**
     * 校验是否已经导入过离职档案
     *
     * @param employeeIdList 员工id集合
     * @return 工号和已存在离职档案的map
     */
    private Map<String, DynamicObject> getQuitFileByEmployee(List<Long> employeeIdList) {
        // Only quit files of the resolved employees are queried, through an in filter on employee
        // id.
        DynamicObject[] existQuitFileDys = QuitFileInfoHelper.getInstance()
                .query(QUITFILE_SELECT_FIELDS, new QFilter[]{
                        new QFilter("employee.id", "in", employeeIdList)});
        Map<String, DynamicObject> quitFileMap = Maps.newHashMapWithExpectedSize(existQuitFileDys.length);
        for (DynamicObject quitFile : existQuitFileDys) {
            // Keyed by employee number, the same key the validation loop uses for its rows.
            String employeeNumber = quitFile.getString("employee.empnumber");
            quitFileMap.put(employeeNumber, quitFile);
        }
        return quitFileMap;
    }

    private Map<String, Tuple<Boolean, String>> employeeValidate(Map<String, Long> employeeIdMap) {
        Map<String, Tuple<Boolean, String>> result = Maps.newHashMapWithExpectedSize(employeeIdMap.size());
        // Statuses for all resolved employee ids are fetched in one call and come back keyed by
        // employee id.
        Map<Long, DynamicObject> employeeStatusMap = (Map<Long, DynamicObject>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIEmployeeService",
                "getEmployeeStatus", new Object[]{new ArrayList<>(employeeIdMap.values())});
        employeeIdMap.forEach((empNumber, employeeId) -> {
            DynamicObject employeeStatus = employeeStatusMap.get(employeeId);
            Long statusPrdId = (Long) employeeStatus.get(LAB_REL_STATUS_PRD_ID);
            // Only the preset period LABREL_STATUS_PRD_1020 passes; any other id, null included,
            // gives a failure tuple with the localized message.
            if (!PreSetDataValueConstants.LABREL_STATUS_PRD_1020.equals(statusPrdId)) {
                result.put(empNumber,Tuple.create(false,
                        ResManager.loadKDString("只能导入用工关系阶段为“用工终止后”的员工。","QuitFileInitDataService_3","hr-htm-business",new Object[0])));
            } else {
                // A passing tuple carries no message.
                result.put(empNumber,Tuple.create(true,null));
            }
        });
        return result;
    }
}
