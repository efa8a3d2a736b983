/*
 * Tests IActivityHandleListService. It grades a selection of hand-over records for a batch
 * operation as success, allsamefail or partfail, with a reason per array index for each failure.
 * It also builds the export rows and Excel head that the confirm form shows for that selection.
 */
package kd.hr.htm.business.domain.service.impl.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.htm.business.activity.ActivityTestSupport;
import kd.hr.htm.business.domain.service.activity.IActivityHandleListService;

class ActivityHandleListServiceTest extends ActivityTestSupport {

    private static final IActivityHandleListService SERVICE = IActivityHandleListService.getInstance();

    private static final String TRANSFER = "donothing_transfer";

    /**
     * A counter that gives each record made by coop() its own task id: 1, 2, 3 and so on.
     */
    private long tasks;

    private DynamicObject coop(String status, String taskStatus) {
        // Stores a hand-over record with the given status, bound to a new task on htm_workhandover
        // handled by user 10, and loads it back.
        return load("htm_coophandle", record("htm_coophandle", "coopstatus", status, task(++tasks, "htm_workhandover", taskStatus, 10)));
    }

    @Test
    void aSelectionPassesFailsAlikeOrFailsInPartsAndIsExported() {
        DynamicObject pending = coop("0", "1");
        DynamicObject finished = coop("1", "1");
        // Record status "0" but task status "3", which the transfer check refuses with its own
        // reason.
        DynamicObject rejectedBack = coop("0", "3");

        // A single passing record gives success with an empty failure map.
        assertEquals("(success, {})", SERVICE.multValidate(new DynamicObject[] {pending}, TRANSFER, "coopstatus").toString());
        // Both records fail rejection with the same reason, so the grade is allsamefail with
        // entries for indexes 0 and 1.
        assertEquals("(allsamefail, {0=只可驳回处理状态为“已完成”的活动任务。, 1=只可驳回处理状态为“已完成”的活动任务。})",
                SERVICE.multValidate(new DynamicObject[] {pending, rejectedBack}, "donothing_reject", "coopstatus").toString());
        DynamicObject[] mixed = {pending, finished, rejectedBack};
        // Index 0 passes while indexes 1 and 2 fail with different reasons, which gives partfail.
        var result = SERVICE.multValidate(mixed, TRANSFER, "coopstatus");
        assertEquals("(partfail, {1=只可转交处理状态为“待处理”的活动任务。, 2=完成的活动被驳回后不允许转交。})", result.toString());

        // Rows follow the selection order, and each failure reason is taken from the index map.
        List<Map<String, Object>> rows = SERVICE.initExportData(mixed, result.item2, "coopstatus");
        // The row of the passing record shows name, quit status, its status text and the yes text.
        assertEquals(List.of(pending.getLong("id"), "Li Lei", "待离职", "待处理", "是"), List.of(rows.get(0).get("id"), rows.get(0).get("name"),
                rows.get(0).get("quitapply.quitstatus"), rows.get(0).get("coopstatus"), rows.get(0).get("islegal")));
        // The row of a failing record shows the no text and its reason.
        assertEquals(List.of("已完成", "否", "只可转交处理状态为“待处理”的活动任务。"), List.of(rows.get(1).get("coopstatus"),
                rows.get(1).get("islegal"), rows.get(1).get("reason")));

        // After the bill's quitstatus becomes "2", even the record with status "0" is refused for
        // transfer.
        change("htm_quitapply", billId, "quitstatus", "2");
        assertEquals("(allsamefail, {0=离职人员的活动任务若已终止，则无法转交。})",
                SERVICE.multValidate(new DynamicObject[] {load("htm_coophandle", pending.getLong("id"))}, TRANSFER, "coopstatus").toString());

        // Eight columns; the passed label heads the status column, and the last two are named
        // after the operation.
        List<HRExportHeadObject> head = SERVICE.initCommitConfirmExcelHead(TRANSFER, "coopstatus", "协作状态");
        assertEquals(List.of("name", "quitapply.personnumber", "quitapply.contractenddate", "activity.name", "quitapply.quitstatus",
                "coopstatus", "islegal", "reason"), head.stream().map(HRExportHeadObject::getKey).toList());
        assertEquals(List.of("协作状态", "是否可转交", "不可转交原因"), head.subList(5, 8).stream().map(HRExportHeadObject::getName).toList());
        List<HRExportHeadObject> rejectHead = SERVICE.initCommitConfirmExcelHead("donothing_reject", "coopstatus", "协作状态");
        // Rejection gets its own name for the reason column.
        assertEquals("不可驳回原因", rejectHead.get(rejectHead.size() - 1).getName());
    }
}
