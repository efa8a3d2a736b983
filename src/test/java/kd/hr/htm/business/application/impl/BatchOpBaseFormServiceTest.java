/*
 * Tests drive a batch operation on a quit-apply list through a BatchOpBaseFormService subclass.
 * The first pass of the operation is cancelled, and the selected bills are checked on the server.
 * The tests then follow the three outcomes: no failures re-runs the operation, all failures shows
 * the errors, and some failures opens a confirm form whose close callback runs the passing rows.
 * start() registers the fake server operation and runs that first pass, and each test then reads
 * the calls recorded on the returned view.
 */
package kd.hr.htm.business.application.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.RecordingFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.htm.business.HostTestSupport;

class BatchOpBaseFormServiceTest extends HostTestSupport {

    /**
     * One key serves as the server operation registered in start(), the operation re-invoked on
     * the view, and the action id expected on the confirm form's close callback.
     */
    private static final String OP = "donothing_terminate";

    /** As a quit list plugin extends it: the rows that fail are exported with their reason. */
    private static class TerminateListService extends BatchOpBaseFormService {
        /**
         * Returns false for every result; with this override in place, the partial-failure test
         * expects the confirm form to be opened.
         */
        @Override
        protected boolean handleValidateResultForSomeFail(OperationResult result, FormOperate operate, int all, int fail, AbstractFormPlugin plugin) {
            return false;
        }

        @Override
        protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
            // The single export column is keyed "reason", the same key each data row below fills.
            return List.of(new HRExportHeadObject("reason", "Reason"));
        }

        @Override
        protected List<Map<String, Object>> createExcelExportData(OperationResult result, FormOperate operate, AbstractFormPlugin plugin) {
            // One export row per error or validation info, holding its message; the confirm test
            // finds the failed bill's message in exportDataList through this.
            return result.getAllErrorOrValidateInfo().stream().map(e -> Map.<String, Object>of("reason", e.getMessage())).toList();
        }
    }

    private final TerminateListService service = new TerminateListService();
    /**
     * An empty plugin; start() binds it to each new list view, so the service's calls on it land
     * on the recording view.
     */
    private final AbstractFormPlugin plugin = new AbstractFormPlugin() {};

    /** The user starts the operation on a list of bills 1, 2 and 3; the server fails the given ones with these messages. */
    private RecordingFormView.ListView start(Map<Long, String> failing) {
        // The fake fails only the ids present in the map, each with code "1" and its message, and
        // succeeds only when nothing failed; for example, Map.of(2L, ...) fails bill 2 alone.
        OperationServiceHelper.register(OP, (opKey, entity, ids, option) -> {
            OperationResult result = new OperationResult();
            Arrays.stream(ids).filter(failing::containsKey).forEach(id -> result.addErrorInfo(new OperateErrorInfo("1", failing.get(id), id)));
            result.setSuccess(result.getAllErrorInfo().isEmpty());
            return result;
        });
        // The bill form and app set here reappear later: the check runs on htm_quitapply, and the
        // confirmed re-run carries currbizappid "htm".
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("htm_quitapply");
        parameter.setAppId("htm");
        RecordingFormView.ListView view = new RecordingFormView.ListView(parameter);
        List.of(1L, 2L, 3L).forEach(id -> view.getSelectedRows().add(new ListSelectedRow(id)));
        plugin.setView(view);
        FormOperate operate = new FormOperate(OP, new LocaleString("Terminate"), view);
        // This variable is set before the check so the confirm test can see it copied into the
        // option of the re-run.
        operate.getOption().setVariableValue("reason", "moved");
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(operate);
        // The first pass is cancelled in every case; the rows are checked first, and the real run
        // happens in a later call.
        service.callValidatorBeforeDoOperation(args, OP, plugin);
        assertTrue(args.isCancel());
        // The first recorded server call is the check, which covers all three selected ids in
        // selection order.
        OperationServiceHelper.Invocation check = OperationServiceHelper.getInvoked().get(0);
        assertEquals("htm_quitapply", check.entity());
        assertEquals(List.of(1L, 2L, 3L), Arrays.asList(check.ids()));
        return view;
    }

    private static OperateOption invokedOption(RecordingFormView view, int index) {
        // The second argument of an invokeOperation call is its OperateOption; the index picks
        // which call to read.
        return (OperateOption) view.getCalls("invokeOperation").get(index).args()[1];
    }

    @Test
    void allPassingRunsTheOperationAgainWithoutAnotherCheck() {
        RecordingFormView view = start(Map.of());

        assertEquals(OP, view.getCalls("invokeOperation").get(0).args()[0]);
        // With no failures, the operation is re-invoked at once and marked with isopcancel "0".
        assertEquals("0", invokedOption(view, 0).getVariableValue("isopcancel", null));
        FormOperate again = new FormOperate(OP, new LocaleString("Terminate"), view);
        // A pass that arrives with isopcancel "0" is not cancelled and sends no second check, so
        // the server still has only one invocation.
        again.getOption().setVariableValue("isopcancel", "0");
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(again);
        service.callValidatorBeforeDoOperation(args, OP, plugin);
        assertFalse(args.isCancel());
        assertEquals(1, OperationServiceHelper.getInvoked().size());

        OperationResult done = new OperationResult();
        // A refresh request after an unsuccessful result adds no call; after success it adds one,
        // giving OP then "refresh".
        service.refreshAfterDoOperation(new AfterDoOperationEventArgs(this, done), plugin);
        done.setSuccess(true);
        service.refreshAfterDoOperation(new AfterDoOperationEventArgs(this, done), plugin);
        assertEquals(List.of(OP, "refresh"), view.getCalls("invokeOperation").stream().map(c -> c.args()[0]).toList());
    }

    @Test
    void allFailingShowsTheErrorsOnceOrEach() {
        // All three messages differ only in their first word, so one notification is shown with
        // just the shared remainder "already-ended".
        RecordingFormView same = start(Map.of(1L, "QA-1 already-ended", 2L, "QA-2 already-ended", 3L, "QA-3 already-ended"));
        assertEquals(List.of("already-ended"), same.getCalls("showErrorNotification").stream().map(c -> c.args()[0]).toList());
        // Different reasons are shown in one operation-result form instead, and nothing is run.
        RecordingFormView mixed = start(Map.of(1L, "QA-1 already-ended", 2L, "QA-2 not-submitted", 3L, "QA-3 already-ended"));
        assertEquals(1, mixed.getCalls("showOperationResult").size());
        assertTrue(mixed.getCalls("invokeOperation").isEmpty());
        // Messages whose remainders after the first word differ also go to the result form, even
        // when two of them match each other.
        RecordingFormView oneWord = start(Map.of(1L, "ended ", 2L, "QA-2 already-ended", 3L, "ended "));
        assertEquals(1, oneWord.getCalls("showOperationResult").size());
    }

    @Test
    void someFailingAsksAndConfirmingRunsThePassingRows() {
        // Only bill 2 fails. The confirm form then gets two fitting rows and one failing row, the
        // export rows from the subclass, and OP as its callback action, and nothing is run yet.
        RecordingFormView.ListView view = start(Map.of(2L, "QA-2 already-ended"));
        FormShowParameter confirm = (FormShowParameter) view.getCalls("showForm").get(0).args()[0];
        assertEquals("htm_batchopconfirm", confirm.getFormId());
        assertEquals(2, confirm.getCustomParam("fitNum"));
        assertEquals(1, confirm.getCustomParam("noFitNum"));
        assertTrue(confirm.getCustomParam("exportDataList").toString().contains("QA-2 already-ended"));
        assertEquals(OP, confirm.getCloseCallBack().getActionId());
        assertTrue(view.getCalls("invokeOperation").isEmpty());

        // Closing the form without confirmation runs nothing.
        service.doOperationClosedCallBack(Map.of("isconfirm", false), OP, plugin);
        assertTrue(view.getCalls("invokeOperation").isEmpty());
        // Confirming narrows the list selection to the passing bills 1 and 3 before re-invoking
        // the operation.
        service.doOperationClosedCallBack(Map.of("isconfirm", true), OP, plugin);
        assertEquals(Set.of(1L, 3L), view.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet()));
        // The re-run option keeps the user's reason and adds isopcancel "0", afterconfirm "true",
        // and the app id of the list as currbizappid.
        OperateOption option = invokedOption(view, 0);
        assertEquals("moved", option.getVariableValue("reason", null));
        assertEquals("0", option.getVariableValue("isopcancel", null));
        assertEquals("true", option.getVariableValue("afterconfirm", null));
        assertEquals("htm", option.getVariableValue("currbizappid", null));
    }
}
