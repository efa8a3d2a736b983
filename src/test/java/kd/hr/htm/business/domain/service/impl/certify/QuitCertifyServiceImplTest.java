/*
 * Tests the leaving certificate of a quit bill through IQuitCertifyService and the certificate
 * checks of IQuitShareService. The flows covered are opening the certificate page from a list,
 * previewing, printing, confirming, and numbering issued certificates. Before each test it saves a
 * submitted bill, activity 801 with task instance 901, and one effective certificate, and it
 * builds a list plugin on a RecordingFormView. The hrcs task calls answer success. Tests read back
 * the recorded view calls such as showForm, showMessage and showConfirm, along with
 * HRMServiceHelper calls and published messages. The static helpers are public for another test's
 * use.
 */
package kd.hr.htm.business.domain.service.impl.certify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.RecordingFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.business.application.IQuitShareService;
import kd.hr.htm.business.domain.service.certify.IQuitCertifyCacheService;
import kd.hr.htm.business.domain.service.certify.IQuitCertifyService;
import kd.hr.htm.example.QuitExample;

public class QuitCertifyServiceImplTest extends HostTestSupport {

    private final IQuitCertifyService service = IQuitCertifyService.getInstance();
    /**
     * Records every call the plugin makes on its view; it is rebuilt before each test.
     */
    private RecordingFormView.ListView view;
    private HRDataBaseList list;
    private long billId;
    private long certifyId;

    /** A submitted bill whose certificate task is pending, the certificate of it, and the list showing it. */
    @BeforeEach
    void putCertify() {
        DynamicObject bill = QuitExample.putQuitApply();
        bill.set("billstatus", "B");
        bill.set("certissuestatus", "0");
        bill.set("certificationstatus", "0");
        new HRBaseServiceHelper("htm_quitapply").updateOne(bill);
        billId = bill.getLong("id");
        // The current user's row; its name "Han Mei" appears in the reissue confirmation and in
        // the handler of issued logs.
        QuitExample.row("bos_user", USER_ID, "Han Mei");
        DynamicObject activity = QuitExample.row("hrcs_activity", 801L, "Certificate");
        activity.set("number", "ACT-CERT");
        new HRBaseServiceHelper("hrcs_activity").updateOne(activity);
        DynamicObject task = QuitExample.row("hrcs_activityins", 901L, null);
        task.set("taskstatus", "1");
        new HRBaseServiceHelper("hrcs_activityins").updateOne(task);
        // The certificate links this bill, activity 801 and instance 901; its id is the one the
        // list rows and log queries use.
        certifyId = putCertify(billId, true);
        HRMServiceHelper.register("hrcs", "IHRCSActivityService", "batchAssignTask", a -> success());
        HRMServiceHelper.register("hrcs", "IHRCSActivityService", "consentTask", a -> success());
        view = new RecordingFormView.ListView(new ListShowParameter());
        list = new HRDataBaseList();
        list.setView(view);
    }

    /**
     * Saves a certificate for person 101 with no issuance yet and number "C-" plus the bill id.
     * Passing effective false models an older certificate of the same bill, as in the numbering
     * test.
     */
    static long putCertify(long billId, boolean effective) {
        DynamicObject certify = new HRBaseServiceHelper("htm_certifymange").generateEmptyDynamicObject();
        certify.set("quitapply", billId);
        certify.set("person", 101L);
        certify.set("activity", 801L);
        certify.set("activityins", 901L);
        certify.set("iseffective", effective);
        certify.set("issuancetimes", 0);
        certify.set("number", "C-" + billId);
        certify.set("issuancetype", "0");
        // The id read after saveOne is the one the tests load and select.
        new HRBaseServiceHelper("htm_certifymange").saveOne(certify);
        return certify.getLong("id");
    }

    /** Also used by the admin letter's test: hrcs's answer, a list operation, selected rows, the last message shown. */
    public static OperationResult success() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    public static AfterDoOperationEventArgs op(String key) {
        // The operation carries only its key, and its result is a success.
        return new AfterDoOperationEventArgs(new FormOperate(key, null, null), success());
    }

    public static ListSelectedRowCollection rows(Object... ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : ids) {
            rows.add(new ListSelectedRow(id));
        }
        return rows;
    }

    public static String lastMessage(RecordingFormView view) {
        List<RecordingFormView.Call> calls = view.getCalls("showMessage");
        // Answers null when no message was shown, otherwise the text of the last showMessage call.
        return calls.isEmpty() ? null : (String) calls.get(calls.size() - 1).args()[0];
    }

    private DynamicObject certify(String issuancetype) {
        // The issuance type is set on the loaded object only, so the service acts on the type
        // passed in without it being saved first.
        DynamicObject certify = load("htm_certifymange", certifyId);
        certify.set("issuancetype", issuancetype);
        return certify;
    }

    private DynamicObject[] logs() {
        // Ordered by id, so logs()[0] is the first log written for the certificate.
        return new HRBaseServiceHelper("htm_certifylog").query("", new QFilter[] {new QFilter("certifyhandle", "=", certifyId)}, "id asc");
    }

    @Test
    void pendingCertificateOpensItsPageAndPrintingItFinishesTheBillOnce() {
        // A pending certificate gets showtype "14", and opening it from the list shows its page in
        // edit mode.
        assertEquals("14", IQuitShareService.getInstance().preValidateCertify(List.of(certifyId)).get("showtype"));
        service.openCertifyValidate(op("tbl_isu"), rows(certifyId), list, true);
        BaseShowParameter page = (BaseShowParameter) view.getCalls("showForm").get(0).args()[0];
        assertEquals("htm_certifymange", page.getFormId());
        assertEquals(certifyId, page.getPkId());
        assertEquals("1", page.getCustomParam("isEditPage"));

        // Printing twice counts once: one issuance, one log, one published message. The printed
        // cache set by the first print is what makes the second a no-op, as the third print shows
        // after the cache is removed.
        service.completePrint(certify("0"));
        service.completePrint(certify("0"));

        DynamicObject bill = load("htm_quitapply", billId);
        assertEquals("1", bill.getString("certissuestatus"));
        assertEquals("1", bill.getString("certificationstatus"));
        DynamicObject certify = load("htm_certifymange", certifyId);
        assertEquals(1, certify.getInt("issuancetimes"));
        assertNotNull(certify.getDate("finishdate"));
        assertEquals(1, logs().length);
        assertNotNull(logs()[0].getDate("modifytime"));
        assertEquals(USER_ID, logs()[0].getLong("handler"));
        assertTrue(IQuitCertifyCacheService.getInstance().getIsPrintedCache(certifyId));
        assertEquals(1, HRProducerServiceHelper.getPublished().size());
        IQuitCertifyCacheService.getInstance().removePrintedCache(certifyId);
        service.completePrint(certify("0"));
        assertEquals(2, load("htm_certifymange", certifyId).getInt("issuancetimes"));
    }

    @Test
    void finishedCertificateAsksBeforeItIsIssuedAgainNamingWhoAndWhen() {
        // Printing with issuance type "1" finishes the certificate, so opening it again asks for
        // confirmation instead of showing the page.
        service.completePrint(certify("1"));

        service.openCertifyValidate(op("tbl_isu"), rows(certifyId), list, false);
        Map<String, Object> check = IQuitShareService.getInstance().preValidateCertify(List.of(certifyId));

        RecordingFormView.Call confirm = view.getCalls("showConfirm").get(0);
        // The text names the handler and today's date, so the test must run within the same day as
        // the print.
        String text = "“Han Mei”已于“" + HRDateTimeUtils.format(new Date(), "yyyy-MM-dd") + "”操作“发送离职证明”，确定要再次开具离职证明吗？";
        assertEquals(text, confirm.args()[0]);
        assertEquals("htm_certifylog_callbackid", ((ConfirmCallBackListener) confirm.args()[2]).getCallBackId());
        assertTrue(view.getCalls("showForm").isEmpty());
        assertEquals("13", check.get("showtype"));
        assertEquals(text, check.get("msg"));
        // The page parameters can still be built for the finished certificate directly.
        Map<String, Object> page = IQuitShareService.getInstance().getShowParameterForCertify("htm_certifymange", "tbl_isu", certifyId, new HashMap<>());
        assertEquals(certifyId, ((BaseShowParameter) page.get("formshowparameter")).getPkId());
    }

    @Test
    void terminatedQuitSeveralRowsAndTasksNotReachedAreRefused() {
        // Two selected rows are refused with the one-row message, and the pre-check gives showtype
        // "15".
        service.openCertifyValidate(op("tbl_isu"), rows(certifyId, 5L), list, false);
        assertEquals("每次只能处理一条数据。", lastMessage(view));
        assertEquals("15", IQuitShareService.getInstance().preValidateCertify(List.of(certifyId, 5L)).get("showtype"));
        // An operation other than tbl_isu shows nothing, so the message count stays at one.
        service.openCertifyValidate(op("refresh"), rows(certifyId), list, false);
        assertEquals(1, view.getCalls("showMessage").size());

        DynamicObject bill = load("htm_quitapply", billId);
        // A blank issue status means no task has been reached, and the refusal names the example
        // bill's person.
        bill.set("certissuestatus", " ");
        new HRBaseServiceHelper("htm_quitapply").updateOne(bill);
        service.openCertifyValidate(op("tbl_isu"), rows(certifyId), list, false);
        assertEquals("“Li Lei”无离职证明开具任务，或离职流程未到达该任务节点。不允许操作开具离职证明。", lastMessage(view));

        // With quit status "2" every path is refused with the terminated message, no page is shown
        // and the issuance count stays 0.
        bill.set("quitstatus", "2");
        new HRBaseServiceHelper("htm_quitapply").updateOne(bill);
        service.updateCertifyByPreview(certify("0"));
        service.dealCertifyDialog(op("tbl_isu"), list, view, billId, true);
        assertEquals("该员工已终止离职，不允许开具离职证明。", lastMessage(view));
        service.confirmFinishValidate(op("confirm"), rows(certifyId), list);
        assertEquals("该员工已终止离职，不允许开具离职证明。", lastMessage(view));
        assertTrue(view.getCalls("showForm").isEmpty());
        assertEquals(0, load("htm_certifymange", certifyId).getInt("issuancetimes"));
    }

    @Test
    void confirmingAPreviewedCertificateConsentsItsTaskAndFinishesIt() {
        // Confirming before any preview is refused, because there is no issue log yet.
        service.confirmFinishValidate(op("confirm"), rows(certifyId), list);
        assertEquals("无开具离职证明记录，请先开具离职证明后再确认。", lastMessage(view));

        service.updateCertifyByPreview(certify("0"));
        service.confirmFinishValidate(op("confirm"), rows(certifyId), list);

        // Confirming after a preview consents task instance 901 as the current user, marks the
        // bill issued, counts one issuance, notifies success and refreshes the list.
        HRMServiceHelper.Call consent = HRMServiceHelper.getCalls().stream().filter(c -> c.method().equals("consentTask")).findFirst().get();
        assertEquals(901L, consent.args()[0]);
        assertEquals(USER_ID, consent.args()[1]);
        assertEquals("1", load("htm_quitapply", billId).getString("certissuestatus"));
        assertEquals(1, load("htm_certifymange", certifyId).getInt("issuancetimes"));
        assertEquals("操作成功", view.getCalls("showSuccessNotification").get(0).args()[0]);
        assertEquals("refresh", view.getCalls("invokeOperation").get(0).args()[0]);
        // A second confirmation is refused as already finished.
        service.confirmFinishValidate(op("confirm"), rows(certifyId), list);
        assertEquals("离职证明开具已完成，请勿再次确认。", lastMessage(view));
    }

    @Test
    void printingIssuesTheLogTheLastPreviewChose() {
        // No log exists yet, so lookup by last operation finds nothing.
        assertNull(service.getCertifyLogByLastOpt(certifyId, "1"));
        // A preview with type "0" writes the first log and sets lastoperate to "1"; the log is not
        // yet found as the printed one ("2").
        service.updateCertifyByPreview(certify("0"));
        long first = logs()[0].getLong("id");
        assertEquals("1", load("htm_certifymange", certifyId).getString("lastoperate"));
        assertNull(service.getCertifyLogByLastOpt(certifyId, "2"));

        // Printing stamps the modify time on the previewed log, and that log is then the one found
        // for "2".
        service.updateQuitApplyAndCertifyByPrint(certify("0"));
        assertNotNull(logs()[0].getDate("modifytime"));
        assertEquals(first, service.getCertifyLogByLastOpt(certifyId, "2").getLong("id"));

        service.updateCertifyByPreview(certify("1"));
        // A hand preview with "3" is expected to point back at the first log. A print of type "1"
        // leaves the second log without a modify time and finds it by "1", while the issuance
        // count reaches 2.
        service.updateCertifyByHandCertifyLogPreview(billId, certifyId, "3");
        assertEquals(first, service.getCertifyLogByLastOpt(certifyId, "3").getLong("id"));
        service.updateQuitApplyAndCertifyByPrint(certify("1"));
        assertNull(logs()[1].getDate("modifytime"));
        assertEquals(logs()[1].getLong("id"), service.getCertifyLogByLastOpt(certifyId, "1").getLong("id"));
        assertEquals(2, load("htm_certifymange", certifyId).getInt("issuancetimes"));

        // A list preview only sets lastoperate to the given value.
        service.updateCertifyByListPreview(certifyId, "2");
        assertEquals("2", load("htm_certifymange", certifyId).getString("lastoperate"));
    }

    @Test
    void issuedCertificatesOfTheQuitAreNumberedInOrder() {
        // earlier is a second, non-effective certificate of the same bill, and other belongs to a
        // different bill. Before any issue the number answers "1".
        long earlier = putCertify(billId, false);
        long other = putCertify(QuitExample.putQuitApply().getLong("id"), true);
        assertEquals("1", service.getCertifyNumber(certifyId, billId));
        DynamicObject old = load("htm_certifymange", earlier);
        old.set("issuancetype", "1");
        service.completePrint(old);
        service.completePrint(certify("0"));
        service.updateCertifyByPreview(certify("1"));
        service.completePrint(load("htm_certifymange", other));

        // Two certificates of this bill are issued, so the next number is "3". The other bill's
        // print is not counted, and the issued list holds two entries, earlier first.
        assertEquals("3", service.getCertifyNumber(certifyId, billId));
        List<HashMap<String, Object>> issued = service.getCertifyAllNumber(billId);
        assertEquals(2, issued.size());
        assertEquals(earlier, issued.get(0).get("certifyhandle"));
        assertEquals("2", issued.get(1).get("number"));
        assertEquals("Han Mei", issued.get(1).get("handler"));
        // getIsCom maps each issuance type to the modify time of its issue: "1" to earlier's and
        // "0" to the current certificate's.
        Map<String, Date> isCom = service.getIsCom(load("htm_quitapply", billId));
        assertEquals(Map.of("1", issued.get(0).get("modifytime"), "0", issued.get(1).get("modifytime")), isCom);
    }
}
