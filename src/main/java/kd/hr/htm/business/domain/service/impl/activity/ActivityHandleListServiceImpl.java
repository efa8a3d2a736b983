/*
 * Validates a batch of activity tasks picked for a reject or transfer operation and builds the
 * rows and headers of an Excel confirmation export. multValidate checks each row and records at
 * most one message per failing row, keyed by the row's array index. initExportData turns each row
 * plus that index-keyed map into a column map whose keys match the header keys from
 * initCommitConfirmExcelHead. The methods share no state; only the index ties validation to
 * export, so both calls must receive the same array in the same order.
 */
package kd.hr.htm.business.domain.service.impl.activity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.htm.business.application.IHtmToHrcsAppService;
import kd.hr.htm.business.domain.service.activity.IActivityHandleListService;
import kd.hr.htm.common.enums.ActivityOperateEnum;
import kd.hr.htm.common.enums.ActivityStatusEnum;
import kd.hr.htm.common.enums.MultSelectValidateResultEnum;
import kd.hr.htm.common.enums.QuitStatusEnum;

public class ActivityHandleListServiceImpl implements IActivityHandleListService {

    /**
     * Checks run per row as an else-if chain (activity status, then resignation status, then task
     * status for transfers only), so a row stops at its first failure. The returned tuple holds a
     * result code and the index-to-message map, which is empty when every row passes.
     */
    @Override
    public Tuple<String, Map<Integer, String>> multValidate(DynamicObject[] dys, String operate, String statusNumber) {
        // 判断状态是否可以批量操作
        int isCoopStatusLegal = 0;
        // Each flag is a 0/1 marker for one failure kind; it is set on the first such failure and
        // never reset, so their sum counts the distinct kinds seen.
        int isQuitStatusLegal = 0;
        int isTaskStatusLegal = 0;
        boolean isAllSuccess = true;
        Map<Integer, String> errorlog = Maps.newHashMapWithExpectedSize(dys.length);
        // Reject expects FINISHED rows and any other operate, transfer included, expects PENDING;
        // operate must not be null because equals is called on it.
        String activityStatus = operate.equals(ActivityOperateEnum.REJECT.getOperate()) ? ActivityStatusEnum.FINISHED.getStatus() : ActivityStatusEnum.PENDING.getStatus();

        for (int index = 0; index < dys.length; index++) {
            // statusNumber is the name of the field holding the activity status; if it is not
            // coopstatus, interviewstatus or filetranstatus, the stored message is empty but the
            // row still counts as failed.
            if (!activityStatus.equals(dys[index].getString(statusNumber))) {
                isCoopStatusLegal = 1;
                errorlog.put(index, getFailMsgByOperate(statusNumber, operate));
                isAllSuccess = false;

            } else if (QuitStatusEnum.TERMINATED.getStatus().equals(dys[index].getString("quitapply.quitstatus"))) {
                // Reached only when the activity status already matches, so a terminated
                // resignation is reported only for rows with a valid activity status.
                isQuitStatusLegal = 1;
                errorlog.put(index, getFailMsgByOperate("quitapply.quitstatus", operate));
                isAllSuccess = false;

            } else if (isTransfer(operate)) {
                // The task status is read through the activityins reference and judged by the HRCS
                // app service; rows that pass both earlier checks but fail here get the fixed
                // transfer message.
                String taskStatus = dys[index].getString("activityins.taskstatus");
                if (!IHtmToHrcsAppService.getInstance().canSubmitStatus(taskStatus)) {
                    isTaskStatusLegal = 1;
                    errorlog.putIfAbsent(index, ResManager.loadKDString("完成的活动被驳回后不允许转交。", "ActivityHandleListServiceImpl_15", "hr-htm-business", new Object[0]));
                    isAllSuccess = false;
                } 
            }
        }
        // Example: two rows failing the activity status and one failing the quit status give flags
        // 1, 1, 0, which sum to 2 and yield PARTFAIL; if only the first two had failed, the sum
        // would be 1 and the result ALLSAMEFAIL.
        MultSelectValidateResultEnum validateResult;
        if (isAllSuccess) {
            validateResult = MultSelectValidateResultEnum.SUCCESS;
            // 只有一种失败类型时视为全部同类失败
        } else if (isCoopStatusLegal + isQuitStatusLegal + isTaskStatusLegal == 1) {
            validateResult = MultSelectValidateResultEnum.ALLSAMEFAIL;
        } else {
            validateResult = MultSelectValidateResultEnum.PARTFAIL;
        }
        return Tuple.create(validateResult.getResult(), errorlog);
    }

    @Override
    public List<Map<String, Object>> initExportData(DynamicObject[] dys, Map<Integer, String> errorlog, String statusNumber) {
        // Builds one map per row in array order; errorlog is looked up by the same index that
        // multValidate used.
        List<Map<String, Object>> exportDataList = Lists.newArrayListWithExpectedSize(dys.length);
        for (int index = 0; index < dys.length; index++) {
            DynamicObject dy = dys[index];
            Map<String, Object> exportData = Maps.newHashMapWithExpectedSize(16);
            exportData.put("id", dy.getLong("id"));
            exportData.put("name", dy.getString("quitapply.name"));
            exportData.put("quitapply.personnumber", dy.getString("quitapply.personnumber"));
            exportData.put("quitapply.contractenddate", dy.getDate("quitapply.contractenddate"));
            exportData.put("activity.name", dy.getString("activity.name"));
            // Each row's quit status code must exist in QuitStatusEnum.STATUS_CACHE, since
            // getValue is called on the lookup result without a check; the same holds for the
            // activity status on the next line.
            exportData.put("quitapply.quitstatus", QuitStatusEnum.STATUS_CACHE.get(dy.getString("quitapply.quitstatus")).getValue());
            // Stored under the statusNumber key so the value lands in the column that
            // initCommitConfirmExcelHead adds with that same key.
            exportData.put(statusNumber, ActivityStatusEnum.STATUS_CACHE.get(dy.getString(statusNumber)).getValue());
            // Rows with a message are marked not legal and carry it as the reason; legal rows get
            // no reason entry, so that cell stays empty.
            if (errorlog.get(index) != null) {
                exportData.put("islegal", ResManager.loadKDString("否", "ActivityHandleListServiceImpl_0", "hr-htm-business", new Object[0]));
                exportData.put("reason", errorlog.get(index));
            } else {
                exportData.put("islegal", ResManager.loadKDString("是", "ActivityHandleListServiceImpl_1", "hr-htm-business", new Object[0]));
            }
            exportDataList.add(exportData);
        }
        return exportDataList;
    }

    @Override
    public List<HRExportHeadObject> initCommitConfirmExcelHead(String operate, String statusNumber, String statusName) {
        List<HRExportHeadObject> headObjectList = new ArrayList<>();
        headObjectList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "ActivityHandleListServiceImpl_2", "hr-htm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("quitapply.personnumber", ResManager.loadKDString("员工编号", "ActivityHandleListServiceImpl_3", "hr-htm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("quitapply.contractenddate", ResManager.loadKDString("劳动关系结束日", "ActivityHandleListServiceImpl_4", "hr-htm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("activity.name", ResManager.loadKDString("活动名称", "ActivityHandleListServiceImpl_5", "hr-htm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("quitapply.quitstatus", ResManager.loadKDString("离职状态", "ActivityHandleListServiceImpl_6", "hr-htm-business", new Object[0])));

        headObjectList.add(new HRExportHeadObject(statusNumber, statusName));

        String isLegalName;
        String reasonName;
        // Any operate other than reject, including null or an unknown value, gets the transfer
        // wording for these two titles.
        if (this.isReject(operate)) {
            isLegalName = ResManager.loadKDString("是否可驳回", "ActivityHandleListServiceImpl_7", "hr-htm-business", new Object[0]);
            reasonName = ResManager.loadKDString("不可驳回原因", "ActivityHandleListServiceImpl_8", "hr-htm-business", new Object[0]);
        } else {
            isLegalName = ResManager.loadKDString("是否可转交", "ActivityHandleListServiceImpl_9", "hr-htm-business", new Object[0]);
            reasonName = ResManager.loadKDString("不可转交原因", "ActivityHandleListServiceImpl_10", "hr-htm-business", new Object[0]);
        }
        headObjectList.add(new HRExportHeadObject("islegal", isLegalName));
        headObjectList.add(new HRExportHeadObject("reason", reasonName));
        return headObjectList;
    }

    @Override
    public boolean isTransfer(String operate) {
        // Calling equals on the enum's code makes a null operate return false instead of throwing.
        return ActivityOperateEnum.TRANSFER.getOperate().equals(operate);
    }

    @Override
    public boolean isReject(String operate) {
        return ActivityOperateEnum.REJECT.getOperate().equals(operate);
    }

    /**
     * Picks a reject or transfer message for the three activity status keys or for the resignation
     * status key; any other key leaves the empty default.
     */
    private String getFailMsgByOperate(String key, String operate) {
        String failMsg = "";

        if ("coopstatus".equals(key) || "interviewstatus".equals(key) || "filetranstatus".equals(key)) {
            if (this.isReject(operate)) {
                failMsg = ResManager.loadKDString("只可驳回处理状态为“已完成”的活动任务。", "ActivityHandleListServiceImpl_11", "hr-htm-business", new Object[0]);
            } else {
                failMsg = ResManager.loadKDString("只可转交处理状态为“待处理”的活动任务。", "ActivityHandleListServiceImpl_12", "hr-htm-business", new Object[0]);
            }
        }

        if ("quitapply.quitstatus".equals(key)) {
            if (this.isReject(operate)) {
                failMsg = ResManager.loadKDString("若离职人员的活动任务已终止，则无法驳回。", "ActivityHandleListServiceImpl_13", "hr-htm-business", new Object[0]);
            } else {
                failMsg = ResManager.loadKDString("离职人员的活动任务若已终止，则无法转交。", "ActivityHandleListServiceImpl_14", "hr-htm-business", new Object[0]);
            }
        }
        return failMsg;
    }
}
