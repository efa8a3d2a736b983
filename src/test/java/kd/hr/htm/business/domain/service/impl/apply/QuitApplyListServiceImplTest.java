/*
 * Checks the headers and rows that the list service builds for the submit and withdraw
 * confirmation exports, and for the operation result summary. Each confirmation test first runs
 * the real batch validation. That validation fills an error map keyed by each bill's index in the
 * selected array, and the map drives the 是/否 verdict and the reason column. Rows hold the display
 * texts the service emits for statuses and verdicts.
 */
package kd.hr.htm.business.domain.service.impl.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.htm.business.domain.service.apply.IQuitApplyListService;
import kd.hr.htm.business.domain.service.apply.IQuitApplyValidateService;

class QuitApplyListServiceImplTest extends QuitApplyTestBase {

    private final IQuitApplyListService service = IQuitApplyListService.getInstance();

    /**
     * Reduces header objects to their keys, so the order and the set of columns can be compared as
     * one list.
     */
    private static List<String> keys(List<HRExportHeadObject> head) {
        return head.stream().map(HRExportHeadObject::getKey).toList();
    }

    /**
     * Builds an expected row: id and name always, then keyValues read as alternating key and
     * value, which must come in pairs.
     */
    private static Map<String, Object> row(long id, String name, Object... keyValues) {
        // Copied into a HashMap because Map.of is immutable and the loop adds to it.
        Map<String, Object> row = new HashMap<>(Map.of("id", id, "name", name));
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    @Test
    void submitConfirmListsWhatMayBeSubmittedAndWhy() {
        long passing = bill(101L, "A", "0");
        // A bill in status F fails submit validation; its expected row gives the reason.
        long failing = bill(102L, "F", "0");
        DynamicObject[] selected = bills(passing, failing);
        Map<Integer, Tuple<Boolean, String>> errors = new HashMap<>();
        // A change note exists for index 0 only, so the second row's other column falls back to 无.
        Map<Integer, String> perChg = new HashMap<>(Map.of(0, "Transfer（T1）"));
        IQuitApplyValidateService.getInstance().batchSubmitValidate(selected, errors, new HashMap<>());

        assertEquals(List.of("name", "personnumber", "org", "quitstatus", "billstatus", "islegal", "reason", "other"),
                keys(service.initCommitConfirmExcelHead()));
        // The passing row has no reason key at all, not an empty one; Map equality would tell
        // these apart.
        assertEquals(List.of(
                row(passing, "P101", "personnumber", "N101", "org", "HQ", "quitstatus", "待离职", "billstatus", "暂存", "islegal", "是",
                        "other", "Transfer（T1）"),
                row(failing, "P102", "personnumber", "N102", "org", "HQ", "quitstatus", "待离职", "billstatus", "已终止", "islegal", "否",
                        "reason", "只可提交单据状态为“暂存/待重新提交”的单据。", "other", "无")),
                service.initCommitConfirmExportData(selected, errors, perChg));
    }

    @Test
    void withdrawConfirmListsWhatMayBeWithdrawnAndWhy() {
        long passing = bill(101L, "B", "0");
        // The type 1 bill appears as 快速离职申请 in the applytype column and is the one refused.
        long failing = bill(102L, "B", "1");
        DynamicObject[] selected = bills(passing, failing);
        Map<Integer, String> errors = new HashMap<>();
        // The withdraw check fills a plain index-to-message map, unlike the Tuple values of the
        // submit check.
        IQuitApplyValidateService.getInstance().batchUnSubmitValidate(selected, errors);

        assertEquals(List.of("name", "applytype", "quitstatus", "islegal", "reason"), keys(service.inituncommitConfirmExcelHead()));
        assertEquals(List.of(
                row(passing, "P101", "applytype", "离职申请", "quitstatus", "待离职", "islegal", "是"),
                row(failing, "P102", "applytype", "快速离职申请", "quitstatus", "待离职", "islegal", "否",
                        "reason", "“快速离职申请”没有在流程中的事务，不允许操作“撤销”。")),
                service.inituncommitConfirmExportData(selected, errors));
    }

    @Test
    void operateResultCountsAndListsSuccessesAndFailures() {
        long passing = bill(101L, "B", "0");
        long failing = bill(102L, "A", "0");

        // The result map is built from bill ids, not bill objects. Ids in the first list count as
        // successes and ids in the second list count as failures.
        Map<String, Object> result = service.buildOperateResultMap(new ArrayList<>(List.of(passing)), new ArrayList<>(List.of(failing)));

        // Each count is the size of the matching id list: one and one here.
        assertEquals(1, result.get("successperson"));
        assertEquals(1, result.get("failperson"));
        assertEquals("操作结果", result.get("filename"));
        assertEquals(List.of("name", "personnumber", "issuccess", "reason"), keys((List<HRExportHeadObject>) result.get("headDataList")));
        // Result rows carry no id, unlike the confirmation rows. The successful row has no reason
        // key, and the failure gets the fixed reason shown.
        assertEquals(List.of(Map.of("name", "P101", "personnumber", "N101", "issuccess", "是"),
                Map.of("name", "P102", "personnumber", "N102", "issuccess", "否", "reason", "该人员还有未检测通过的信息。")),
                result.get("exportDataList"));
    }
}
