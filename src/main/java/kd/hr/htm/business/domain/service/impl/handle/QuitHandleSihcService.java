/*
 * Builds the handling-record lists shown for an application's administrative introduction letter
 * and file transfer letter tasks. getAdmIntroLetterMap reads the application's admintrostatus and
 * the effective letter task, adds a pending entry and that task's logs, then the logs of invalid
 * letter tasks. Two private helpers query and convert those logs. getFileTransLetterMap lists file
 * transfer tasks from their own status and trigger time. Neither method changes data.
 */
package kd.hr.htm.business.domain.service.impl.handle;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.htm.business.domain.repository.AdminTroLetterLogRepository;
import kd.hr.htm.business.domain.repository.AdminTroLetterRepository;
import kd.hr.htm.business.domain.repository.FileTransLetterRepository;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.activity.IActivityHandleService;
import kd.hr.htm.business.domain.service.handle.IQuitHandleSihcService;
import kd.hr.htm.common.enums.ActivityStatusEnum;
import kd.hr.htm.common.enums.QuitStatusEnum;
import kd.hr.htm.common.utils.DynamicObjectUtil;

/**
 * 离职申请业务流程处理服务实现
 */
public class QuitHandleSihcService implements IQuitHandleSihcService {

    private static final Log LOGGER = LogFactory.getLog(QuitHandleSihcService.class);

    /**
     * 获取行政介绍信处理记录
     */
    @Override
    public List<Map<String, Object>> getAdmIntroLetterMap(Long quitApplyId) {
        List<Map<String, Object>> admIntroLetterMapList = new ArrayList<>();
        // Only admintrostatus is loaded; it decides the pending entry and the label put on the
        // effective task's logs.
        DynamicObject quitApplyDy = QuitApplyHelper.getInstance().queryOne("admintrostatus", quitApplyId);
        QFilter quitApplyFilter = new QFilter("quitapply", "=", quitApplyId);
        QFilter isEffectFilter = new QFilter("iseffective", "=", Boolean.TRUE);
        DynamicObject effectAdmIntroLetterManageDy = AdminTroLetterRepository.getInstance().queryOne("triggertime",
                new QFilter[]{quitApplyFilter, isEffectFilter});
        if (!HRObjectUtils.isEmpty(effectAdmIntroLetterManageDy)) {
            // The pending entry takes the task's trigger time directly; there is no shared-service
            // SLA lookup here.
            if (ActivityStatusEnum.PENDING.getStatus().equals(quitApplyDy.getString("admintrostatus"))) {
                Map<String, Object> params = new HashMap<>(4);
                params.put("admintrostatus", ActivityStatusEnum.PENDING.getStatus());
                String handleTime = HRInteDateTimeUtil.formatDate(effectAdmIntroLetterManageDy.getDataEntityType().getName(), "triggertime", effectAdmIntroLetterManageDy.getDate("triggertime"));
                params.put("handletime", handleTime);
                admIntroLetterMapList.add(params);
            }
            DynamicObject[] effectAdmIntroLetterLogDys = getAdmIntroLetterLog(new DynamicObject[]{effectAdmIntroLetterManageDy});
            // Logs are labelled finished unless the application status is terminated, so a pending
            // application still shows its existing logs as finished.
            String effectAdmIntroLetterLogStatus = ActivityStatusEnum.FINISHED.getStatus();
            if (ActivityStatusEnum.FINISHED.getStatus().equals(quitApplyDy.getString("admintrostatus"))) {
                effectAdmIntroLetterLogStatus = ActivityStatusEnum.FINISHED.getStatus();
            }
            if (ActivityStatusEnum.TERMINATED.getStatus().equals(quitApplyDy.getString("admintrostatus"))) {
                effectAdmIntroLetterLogStatus = ActivityStatusEnum.TERMINATED.getStatus();
            }
            addAdmIntroLetterMapByDynamic(effectAdmIntroLetterLogDys, effectAdmIntroLetterLogStatus, admIntroLetterMapList);
        }
        QFilter invalidFilter = new QFilter("iseffective", "=", Boolean.FALSE);
        // Invalid tasks are read even when no effective one exists, and all their logs get the
        // terminated quit status.
        DynamicObject[] invalidAdmIntroLetterManageDys = AdminTroLetterRepository.getInstance().query("createtime", new QFilter[]{quitApplyFilter, invalidFilter});
        DynamicObject[] invalidAdmIntroLetterLogDys = getAdmIntroLetterLog(invalidAdmIntroLetterManageDys);
        addAdmIntroLetterMapByDynamic(invalidAdmIntroLetterLogDys, QuitStatusEnum.TERMINATED.getStatus(), admIntroLetterMapList);
        return admIntroLetterMapList;
    }

    /**
     * 获取文件传递函
     */
    @Override
    public List<Map<String, Object>> getFileTransLetterMap(Long quitApplyId) {
        List<Map<String, Object>> fileTransLetterMapList = new ArrayList();
        DynamicObject[] fileTransLetterDys = FileTransLetterRepository.getInstance().query("id,filetranstatus,triggertime,activityins.handlers", new QFilter[]{new QFilter("quitapply", "=", quitApplyId)});
        // An application with no file transfer tasks gives an empty list.
        if (fileTransLetterDys.length == 0) {
            return fileTransLetterMapList;
        }
        for(DynamicObject fileTransLetterDy : fileTransLetterDys) {
            Map<String, Object> params = Maps.newHashMapWithExpectedSize(8);
            String fileTranStatus = fileTransLetterDy.getString("filetranstatus");
            // Tasks with an empty status are skipped, so the list can be shorter than the query
            // result.
            if(!HRStringUtils.isEmpty(fileTranStatus)){
                params.put("id", fileTransLetterDy.getLong("id"));
                params.put("filetranstatus", fileTranStatus);
                String handleTime = HRInteDateTimeUtil.formatDate(fileTransLetterDy.getDataEntityType().getName(), "triggertime", fileTransLetterDy.getDate("triggertime"));
                params.put("handletime", handleTime);
                // Handler names appear only for finished or terminated tasks; other entries have
                // no name key.
                if (ActivityStatusEnum.FINISHED.getStatus().equals(fileTranStatus) || ActivityStatusEnum.TERMINATED.getStatus().equals(fileTranStatus)) {
                    params.put("name", IActivityHandleService.getInstance().getAllHandlers(fileTransLetterDy.getDynamicObjectCollection("activityins.handlers")));
                }
                fileTransLetterMapList.add(params);
            }
        }
        return fileTransLetterMapList;
    }

    /**
     * 行政介绍信处理记录查询
     */
    private DynamicObject[] getAdmIntroLetterLog(DynamicObject[] admIntroLetterDys) {
        // Returns the logs of the given letter tasks that have a modify time, ordered by
        // modifytime with no direction given.
        QFilter admIntroLetterFilter = new QFilter("troletterid", "in", DynamicObjectUtil.getIdByDynamicObject(admIntroLetterDys));
        QFilter modifyTimeFilter = new QFilter("modifytime", "!=", null);
        return AdminTroLetterLogRepository.getInstance().query("handler,modifytime,createtime,troletterid",
                new QFilter[]{admIntroLetterFilter, modifyTimeFilter}, "modifytime");
    }

    /**
     * 行政介绍信处理记录转Map
     */
    private void addAdmIntroLetterMapByDynamic(DynamicObject[] admIntroLetterLogDys, String admIntroLetterStatus, List<Map<String, Object>> admIntroLetterMapList) {
        for(DynamicObject admIntroLetterLogDy : admIntroLetterLogDys) {
            // One map per log, carrying the status passed in; each log is expected to have a
            // handler, from which name and personnumber are read.
            Map<String, Object> params = new HashMap<>(5);
            params.put("admintrostatus", admIntroLetterStatus);
            DynamicObject handler = admIntroLetterLogDy.getDynamicObject("handler");
            params.put("name", handler.getLocaleString("name").toString());
            params.put("personnumber", handler.getString("number"));
            // handletime is the log's createtime, formatted for this log entity's createtime
            // field.
            String handleTime = HRInteDateTimeUtil.formatDate(admIntroLetterLogDy.getDataEntityType().getName(), "createtime", admIntroLetterLogDy.getDate("createtime"));
            params.put("handletime", handleTime);
            params.put("troletterid", admIntroLetterLogDy.getLong("troletterid"));
            params.put("id", admIntroLetterLogDy.getLong("id"));
            admIntroLetterMapList.add(params);
        }
    }

}
