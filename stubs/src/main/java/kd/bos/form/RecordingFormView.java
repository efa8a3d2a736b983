// Stand-in for the host platform: a form view that keeps what it was asked to do, for the host's part.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;

public class RecordingFormView implements IFormView {
    /** One thing the view was asked to do: the method's name and its arguments. */
    public record Call(String method, Object... args) {}

    private final List<Call> calls = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    private final FormShowParameter formShowParameter;
    private IDataModel model;
    private IFormView parentView;

    public RecordingFormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    /** The calls of the given method (showMessage, showForm, invokeOperation, ...) in order. */
    public List<Call> getCalls(String method) {
        return calls.stream().filter(c -> c.method().equals(method)).collect(Collectors.toList());
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    private void record(String method, Object... args) {
        calls.add(new Call(method, args));
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public void put(String key, String value) {
                cache.put(key, value);
            }

            public String get(String key) {
                return cache.get(key);
            }

            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public OperationResult invokeOperation(String opKey) {
        return invokeOperation(opKey, OperateOption.create());
    }

    /**
     * Records the call and returns a successful result without running the operation, unlike the
     * platform, which executes it and reports its real outcome, errors included.
     */
    @Override
    public OperationResult invokeOperation(String opKey, OperateOption option) {
        record("invokeOperation", opKey, option);
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    /**
     * This and the other show methods below only record the request and display nothing to the
     * user, as the platform would.
     */
    @Override
    public void showOperationResult(OperationResult result) {
        record("showOperationResult", result);
    }

    @Override
    public void showOperationResult(OperationResult result, String opName) {
        record("showOperationResult", result, opName);
    }

    @Override
    public void showErrorNotification(String message) {
        record("showErrorNotification", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("showSuccessNotification", message);
    }

    @Override
    public void showMessage(String message) {
        record("showMessage", message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        record("showForm", parameter);
    }

    /**
     * Records the confirm box, but no answer ever reaches the listener, unlike the platform, where
     * the user's choice is sent back to it.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        record("showConfirm", message, options, listener);
    }

    @Override
    public void sendFormAction(IFormView view) {
        record("sendFormAction", view);
    }

    /** A list view; the host's part fills its selected rows. */
    public static class ListView extends RecordingFormView implements IListView {
        private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

        public ListView(ListShowParameter parameter) {
            super(parameter);
        }

        @Override
        public ListSelectedRowCollection getSelectedRows() {
            return selectedRows;
        }
    }

    /** A bill view on the given bill data. */
    public static class BillView extends RecordingFormView implements IBillView {
        public BillView(FormShowParameter parameter, IBillModel model) {
            super(parameter);
            setModel(model);
        }
    }
}
