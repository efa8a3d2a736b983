// Stand-in for the host platform: an open form as the server side sees it.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IFormView getParentView();

    OperationResult invokeOperation(String opKey);

    OperationResult invokeOperation(String opKey, OperateOption option);

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String opName);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showForm(FormShowParameter parameter);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void sendFormAction(IFormView view);
}
