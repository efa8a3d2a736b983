/*
 * Tests of the administrative introduction letter service against a list view that records its
 * calls. Before each test it stores a submitted bill with admintrostatus "0", activity 802, task
 * 902 with status "1", and a letter linking them. It also stubs batchAssignTask and consentTask to
 * succeed. The tests follow a letter through open, preview, print and confirm, and check the
 * refusal messages shown through lastMessage. The helpers op, rows, success and lastMessage come
 * from QuitCertifyServiceImplTest.
 */
package kd.hr.htm.business.domain.service.impl.troletter;

import static kd.hr.htm.business.domain.service.impl.certify.QuitCertifyServiceImplTest.lastMessage;
import static kd.hr.htm.business.domain.service.impl.certify.QuitCertifyServiceImplTest.op;
import static kd.hr.htm.business.domain.service.impl.certify.QuitCertifyServiceImplTest.rows;
import static kd.hr.htm.business.domain.service.impl.certify.QuitCertifyServiceImplTest.success;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.RecordingFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.business.domain.service.troletter.IAdminTroLetterService;
import kd.hr.htm.example.QuitExample;

class AdminTroLetterServiceImplTest extends HostTestSupport {

    private final IAdminTroLetterService service = IAdminTroLetterService.getInstance();
    /**
     * Records showForm, showConfirm and notification calls so that tests can inspect them.
     */
    private RecordingFormView.ListView view;
    private HRDataBaseList list;
    /**
     * Set anew in putLetter, so every test has its own bill and letter.
     */
    private long billId;
    private long letterId;

    /** A submitted bill whose letter task is pending, its letter, and the list showing it. */
    @BeforeEach
    void putLetter() {
        DynamicObject bill = QuitExample.putQuitApply();
        bill.set("billstatus", "B");
        bill.set("admintrostatus", "0");
        new HRBaseServiceHelper("htm_quitapply").updateOne(bill);
        billId = bill.getLong("id");
        DynamicObject activity = QuitExample.row("hrcs_activity", 802L, "Letter");
        activity.set("number", "ACT-LETTER");
        new HRBaseServiceHelper("hrcs_activity").updateOne(activity);
        DynamicObject task = QuitExample.row("hrcs_activityins", 902L, null);
        task.set("taskstatus", "1");
        new HRBaseServiceHelper("hrcs_activityins").updateOne(task);
        DynamicObject letter = new HRBaseServiceHelper("htm_admintroletter").generateEmptyDynamicObject();
        letter.set("quitapply", billId);
        letter.set("person", 101L);
        letter.set("activity", 802L);
        letter.set("activityins", 902L);
        letter.set("iseffective", true);
        // Starts at zero, so the first print or confirm makes it 1.
        letter.set("issuancetimes", 0);
        letter.set("issuancetype", "0");
        // Copied into the log on print, as checked later.
        letter.set("filerecdep", "Archive office");
        new HRBaseServiceHelper("htm_admintroletter").saveOne(letter);
        letterId = letter.getLong("id");
        HRMServiceHelper.register("hrcs", "IHRCSActivityService", "batchAssignTask", a -> success());
        HRMServiceHelper.register("hrcs", "IHRCSActivityService", "consentTask", a -> success());
        view = new RecordingFormView.ListView(new ListShowParameter());
        list = new HRDataBaseList();
        list.setView(view);
    }

    private DynamicObject[] logs() {
        // Ordered by id, so logs()[0] is the first log written.
        return new HRBaseServiceHelper("htm_admintroletterlog").query("", new QFilter[] {new QFilter("troletterid", "=", letterId)}, "id asc");
    }

    private void setBill(String field, String value) {
        // Reloads before setting, so earlier saved changes are kept.
        DynamicObject bill = load("htm_quitapply", billId);
        bill.set(field, value);
        new HRBaseServiceHelper("htm_quitapply").updateOne(bill);
    }

    @Test
    void pendingLetterOpensItsPageAndPrintingAfterPreviewFinishesIt() {
        // Opening from the letter row and issuing from the bill row each show a form; the second
        // opens htm_admintroletter on letterId.
        service.openAdminTroLetterValidate(op("issueadmintro"), rows(letterId), list, false);
        service.isuAdminTroLetterValidate(op("tbl_isu"), rows(billId), list, true);
        assertEquals(2, view.getCalls("showForm").size());
        BaseShowParameter page = (BaseShowParameter) view.getCalls("showForm").get(1).args()[0];
        assertEquals("htm_admintroletter", page.getFormId());
        assertEquals(letterId, page.getPkId());

        // Preview writes a log without a modify time, so no log with last operation "2" is found
        // yet and the result has id 0.
        service.updateAdminTroLetterByPreview(load("htm_admintroletter", letterId));
        assertNull(logs()[0].getDate("modifytime"));
        assertEquals(0L, service.getAdminTroLetterLogByLastOpt(letterId, "2").getLong("id"));
        // Printing sets the bill status to "1", issuance to 1 and lastoperate to "1", and stamps
        // the log. That log is then found under operation "2", and one message is published.
        service.updateQuitApplyAndAdminTroLetterByPrint(load("htm_admintroletter", letterId));

        assertEquals("1", load("htm_quitapply", billId).getString("admintrostatus"));
        DynamicObject letter = load("htm_admintroletter", letterId);
        assertEquals(1, letter.getInt("issuancetimes"));
        assertEquals("1", letter.getString("lastoperate"));
        assertNotNull(logs()[0].getDate("modifytime"));
        assertEquals("Archive office", logs()[0].getString("filerecdep"));
        assertEquals(logs()[0].getLong("id"), service.getAdminTroLetterLogByLastOpt(letterId, "2").getLong("id"));
        assertEquals(1, HRProducerServiceHelper.getPublished().size());
        // A later hand preview with "3" makes the same log the latest for operation "3".
        service.updateAdminTroLetterByHandLogPreview(letterId, logs()[0].getLong("id"), "3");
        assertEquals(logs()[0].getLong("id"), service.getAdminTroLetterLogByLastOpt(letterId, "3").getLong("id"));
    }

    @Test
    void finishedLetterAsksBeforeItIsIssuedAgain() {
        // Preview and print first, so that the letter counts as issued.
        service.updateAdminTroLetterByPreview(load("htm_admintroletter", letterId));
        service.updateQuitApplyAndAdminTroLetterByPrint(load("htm_admintroletter", letterId));

        service.openAdminTroLetterValidate(op("issueadmintro"), rows(letterId), list, false);

        RecordingFormView.Call confirm = view.getCalls("showConfirm").get(0);
        // The confirm text embeds today's date, because the print happened during the test.
        assertEquals("“Li Lei”已于“" + HRDateTimeUtils.format(new Date(), "yyyy-MM-dd") + "”操作“打印纸质行政介绍信。”，确定要再次开具行政介绍信吗？",
                confirm.args()[0]);
        assertEquals("htm_admintroletterlog_callbackid", ((ConfirmCallBackListener) confirm.args()[2]).getCallBackId());
        // Asking for confirmation replaces showing the page.
        assertTrue(view.getCalls("showForm").isEmpty());
    }

    @Test
    void confirmingAnIssuedLetterConsentsItsTaskAndFinishesIt() {
        // Without a log, confirm is refused. After a preview it consents task 902, sets status "1"
        // and issuance to 1, and a second confirm is refused.
        service.confirmFinishValidate(op("confirm"), rows(letterId), list);
        assertEquals("无开具行政介绍信记录，请先开具行政介绍信后再确认。", lastMessage(view));

        service.updateAdminTroLetterByPreview(load("htm_admintroletter", letterId));
        service.confirmFinishValidate(op("confirm"), rows(letterId), list);

        assertEquals(902L, HRMServiceHelper.getCalls().stream().filter(c -> c.method().equals("consentTask")).findFirst().get().args()[0]);
        assertEquals("1", load("htm_quitapply", billId).getString("admintrostatus"));
        assertEquals(1, load("htm_admintroletter", letterId).getInt("issuancetimes"));
        assertEquals("操作成功", view.getCalls("showSuccessNotification").get(0).args()[0]);
        service.confirmFinishValidate(op("confirm"), rows(letterId), list);
        assertEquals("行政介绍信开具已完成，请勿再次确认。", lastMessage(view));
    }

    @Test
    void terminatedQuitAndSeveralRowsAreRefused() {
        // Two rows are refused both on open and on confirm.
        service.openAdminTroLetterValidate(op("issueadmintro"), rows(letterId, 5L), list, false);
        assertEquals("每次只能处理一条数据。", lastMessage(view));
        service.confirmFinishValidate(op("confirm"), rows(letterId, 5L), list);
        assertEquals("每次只能处理一条数据。", lastMessage(view));

        // A quitstatus of "2" blocks open and confirm, even after a preview; no form is shown and
        // the status stays "0".
        setBill("quitstatus", "2");
        service.openAdminTroLetterValidate(op("issueadmintro"), rows(letterId), list, false);
        assertEquals("该员工已终止离职，不允许开具行政介绍信。", lastMessage(view));
        service.updateAdminTroLetterByPreview(load("htm_admintroletter", letterId));
        service.confirmFinishValidate(op("confirm"), rows(letterId), list);
        assertEquals("该员工已终止离职，不允许开具行政介绍信。", lastMessage(view));
        assertTrue(view.getCalls("showForm").isEmpty());
        assertEquals("0", load("htm_quitapply", billId).getString("admintrostatus"));

        // A blank letter status on an active quit refuses both issue and open with the no-task
        // message.
        setBill("admintrostatus", " ");
        setBill("quitstatus", "0");
        service.isuAdminTroLetterValidate(op("tbl_isu"), rows(billId), list, true);
        assertEquals("该人员无行政介绍信开具任务，或离职流程未到达该任务节点。不允许操作开具行政介绍信。", lastMessage(view));
        service.openAdminTroLetterValidate(op("issueadmintro"), rows(letterId), list, false);
        assertEquals("该人员无行政介绍信开具任务，或离职流程未到达该任务节点。不允许操作开具行政介绍信。", lastMessage(view));
    }

    @Test
    void fileTransferLetterIsFoundByItsQuit() {
        // Stored with filerecdep and filerecaddr, which are then read back by the bill's id.
        DynamicObject fileLetter = new HRBaseServiceHelper("htm_filetransletterhandle").generateEmptyDynamicObject();
        fileLetter.set("quitapply", billId);
        fileLetter.set("filerecdep", "Talent centre");
        fileLetter.set("filerecaddr", "1 Main Street");
        new HRBaseServiceHelper("htm_filetransletterhandle").saveOne(fileLetter);

        assertEquals("Talent centre", service.getFileTransLetterHandleByQuitApplyId(billId).getString("filerecdep"));
        assertEquals("1 Main Street", service.getFileTransLetterHandleByQuitApplyId(billId).getString("filerecaddr"));
        // An unknown quit id gives null here, unlike the log lookup, which gives an empty object.
        assertNull(service.getFileTransLetterHandleByQuitApplyId(billId + 1));
    }
}
