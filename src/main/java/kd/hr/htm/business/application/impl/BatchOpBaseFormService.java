/*
 * Runs batch form operations in two passes. The first pass cancels the user's operation, runs it
 * server-side for the chosen keys, and sorts the result into all-pass, all-fail or partial-fail.
 * All-pass re-invokes the operation at once. All-fail shows the errors. Partial-fail caches the
 * failed keys and opens a confirm page; a confirmed close drops failed rows from a list selection
 * and replays the cached option variables. The variable isopcancel separates the passes: when it
 * is empty the operation is intercepted, and any other value lets it through.
 */
package kd.hr.htm.business.application.impl;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.htm.business.application.IBatchOpFormService;
import kd.hr.htm.common.utils.ConfirmPageUtil;
import kd.hr.htm.common.utils.ObjectUtils;

/**
 * Subclasses supply the partial-fail hook and the Excel head and rows for the confirm page. The
 * all-success and all-fail hooks may be overridden, and a hook returning true replaces the default
 * handling.
 */
public abstract class BatchOpBaseFormService implements IBatchOpFormService {

    private static final Log LOGGER = LogFactory.getLog(BatchOpBaseFormService.class);

    @Override
    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs, String operateKey, AbstractFormPlugin formPlugin) {
        FormOperate operate = (FormOperate) beforeDoOperationEventArgs.getSource();
        String opKey = operate.getOperateKey();
        // Only the operation whose key equals operateKey is intercepted; any other operation
        // passes untouched.
        if (!operateKey.equals(opKey)) {
            return;
        }
        String isOpCancel = operate.getOption().getVariableValue("isopcancel", null);
        // An empty isopcancel marks the first pass. The re-invocations set it to "0", which is
        // non-empty, so they are not intercepted again.
        if (HRStringUtils.isEmpty(isOpCancel)) {
            // 先取消本次操作, 调用批量接口验证
            IFormView formView = formPlugin.getView();
            beforeDoOperationEventArgs.setCancel(true);
            OperateOption operateOption = operate.getOption();
            // 缓存当前的operate option，确认后使用
            formView.getPageCache().put(opKey + "_optionVariable", SerializationUtils.toJsonString(operateOption.getVariables()));
            operateOption.setVariableValue("isopcancel", "1");

            String formId = formView.getFormShowParameter().getFormId();
            final Object[] ids;
            // A list sends its bill form id and the selected primary keys. A bill view sends its
            // single model key. Any other view sends its "id" custom parameter.
            if (formView instanceof IListView) {
                IListView listView = (IListView) formView;
                formId = ((ListShowParameter)listView.getFormShowParameter()).getBillFormId();
                ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                ids = selectedRows.getPrimaryKeyValues();
            } else if (formView instanceof IBillView) {
                // 单据上的单条验证，假如单据上功能类似列表上的有多条提示，需要单独进行修改处理
                ids = new Object[] {((IBillModel) formView.getModel()).getPKValue()};
            } else {
                ids = new Object[] {formView.getFormShowParameter().getCustomParam("id")};
            }

            operateOption.setVariableValue("currbizappid", formView.getFormShowParameter().getAppId());
            // Runs the same operation key server-side with isopcancel "1". The errors and
            // validation infos in the result show which keys fail.
            OperationResult preOpResult = OperationServiceHelper.executeOperate(operate.getOperateKey(), formId, ids, operateOption);
            handleValidateResult(preOpResult, operate, formPlugin);
        }
    }

    @Override
    public void doOperationClosedCallBack(Object returnData, String opKey, AbstractFormPlugin formPlugin) {
        // Delegates with a fresh option, so only the return data, the cached variables and the
        // flags set there are passed on.
        doOperationClosedCallBack(returnData, opKey, formPlugin, OperateOption.create());
    }

    @Override
    public void doOperationClosedCallBack(Object returnData, String opKey, AbstractFormPlugin formPlugin, OperateOption option) {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) returnData;
        // Missing, empty or unconfirmed return data ends here. The failpkid entry stays cached
        // until the next first pass clears it.
        if (CollectionUtils.isEmpty(result) || !ObjectUtils.getBooleanValOfObject(result.get("isconfirm"))) {
            // 假如没有确认（点击了跳过、取消等）则不做任何处理
            LOGGER.info("isconfirm false");
            return;
        }
        IFormView formView = formPlugin.getView();

        String failPkIdString = (String) formView.getPageCache().get("failpkid");
        if (!HRStringUtils.isEmpty(failPkIdString)) {
            //  执行失败的选中项从选中列表list中移除，取剩余list重新进行operate操作
            List<Object> failPkIds = (List<Object>) SerializationUtils.deSerializeFromBase64(failPkIdString);
            List<ListSelectedRow> failRows = failPkIds.stream().map(ListSelectedRow::new).collect(Collectors.toList());
            // Only a list view has a selection to trim; other views re-invoke on their own key
            // unchanged.
            if (formView instanceof IListView) {
                IListView listView = (IListView) formView;
                ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                selectedRows.removeAll(failRows);
            }
        }

        if (option == null) {
            option = OperateOption.create();
        }
        // returnData is written before the cached variables are applied, so a cached variable with
        // the same name replaces it.
        setClosedCallBackOperateOption(returnData, option);
        String optionVariableCache = (String) formView.getPageCache().get(opKey + "_optionVariable");
        if (HRStringUtils.isNotEmpty(optionVariableCache)) {
            Map<String, String> optionVariables = (Map<String, String>) SerializationUtils.fromJsonString(optionVariableCache, Map.class);
            // ishasright is removed, so its first-pass value is not replayed.
            optionVariables.remove("ishasright");
            optionVariables.forEach(option::setVariableValue);
        }

        // These flags are set after the cached variables so they take precedence. The "0" makes
        // callValidatorBeforeDoOperation let this run through.
        option.setVariableValue("isopcancel", "0");
        // 跳过确认操作即普通的剔除不满足条件的正常执行
        option.setVariableValue("afterconfirm", "true");
        // 普通操作执行前确认
        option.setVariableValue("op_afterconfirm", "true");
        option.setVariableValue("currbizappid", formView.getFormShowParameter().getAppId());
        formView.invokeOperation(opKey, option);
    }

    /**
     * 弹框关闭后回调的操作的option参数，允许子类按场景设置
     * 默认有returnData会放进variable的returnData参数
     *
     * @param returnData
     * @param option
     */
    public void setClosedCallBackOperateOption(Object returnData, OperateOption option) {
        // Null return data adds no variable; otherwise the data is stored as its JSON string.
        if (returnData != null) {
            option.setVariableValue("returnData", ObjectUtils.toJSONString(returnData));
        }
    }

    @Override
    public void refreshAfterDoOperation(AfterDoOperationEventArgs args, AbstractFormPlugin formPlugin) {
        OperationResult operationResult = args.getOperationResult();
        // A null operation result counts as failure, so no refresh is triggered.
        boolean isSuccess = Optional.ofNullable(operationResult).map(OperationResult::isSuccess).orElse(false);
        if (isSuccess) {
            formPlugin.getView().invokeOperation("refresh");
        }
    }

    /**
     * Empty by default; nothing in this class calls it.
     */
    @Override
    public void doOperationConfirmCallBack(AbstractFormPlugin formPlugin) {

    }

    /**
     * 都满足条件时的处理
     *
     * @param operationResult
     * @param operate
     * @param formPlugin
     * @return
     */
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        // Returning false lets the caller re-invoke the operation. Returning true means the
        // subclass has handled the all-success case itself.
        return false;
    }

    /**
     * 都不满足条件时的处理
     *
     * @param operationResult
     * @param operate
     * @param formPlugin
     * @return
     */
    protected boolean handleValidateResultForAllFail(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        // Returning false shows the errors through showValidateErrorMessage; returning true skips
        // that.
        return false;
    }

    /**
     * 部分满足条件时的处理
     *
     * @param operationResult
     * @param operate
     * @param allRowsSize
     * @param failSize
     * @param formPlugin
     * @return
     */
    protected abstract boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin);

    /**
     * 假如失败的有数据要导出，创建导出表头数据
     *
     * @param operate
     * @return
     */
    protected abstract List<HRExportHeadObject> createExcelHeadData(FormOperate operate);

    /**
     * 创建导出的数据，不同的业务可以导出不同内容的Excel
     *
     * @param operationResult
     * @param operate
     * @param formPlugin
     * @return
     */
    protected abstract List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin);


    /**
     * Recomputes the ids the same way the first pass did, so allRowsSize matches the keys sent to
     * the server.
     */
    private void handleValidateResult(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        IFormView formView = formPlugin.getView();
        final Object[] ids;
        if (formView instanceof IListView) {
            IListView listView = (IListView) formView;
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            ids = selectedRows.getPrimaryKeyValues();
        } else if (formView instanceof IBillView) {
            // 单据上的单条验证，假如单据上功能类似列表上的有多条提示，需要单独进行修改处理
            ids = new Object[]{((IBillModel) formView.getModel()).getPKValue()};
        } else {
            ids = new Object[]{formView.getFormShowParameter().getCustomParam("id")};
        }
        // 移除失败数据缓存
        formView.getPageCache().remove("failpkid");

        int allRowsSize = ids.length;
        // Failed keys are the distinct pk values of all error and validation infos, so several
        // messages on one row count once. Example: with 5 rows selected, infos on A, A and B give
        // failSize 2. That is the partial branch, and it shows 3 fit and 2 not fit.
        List<Object> failPkIds = operationResult.getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getPkValue)
                .distinct()
                .collect(Collectors.toList());
        int failSize = failPkIds.size();

        if (failSize == 0) {
            if (!handleValidateResultForAllSuccess(operationResult, operate, formPlugin)) {
                // 所有都满足条件，无报错，直接执行操作
                OperateOption option = operate.getOption();
                // 否则会执行isOpCancel分支
                option.setVariableValue("isopcancel", "0");
                option.setVariableValue("currbizappid", formView.getFormShowParameter().getAppId());
                formView.invokeOperation(operate.getOperateKey(), option);
            }
            LOGGER.info("handleValidateResultForAllSuccess false");
            return;
        }

        // The branch is chosen by count alone; failed keys are not matched against ids.
        if (failSize == allRowsSize) {
            if (!handleValidateResultForAllFail(operationResult, operate, formPlugin)) {
                // 所有都不满足条件，直接报错
                showValidateErrorMessage(operationResult, operate);
            }
            LOGGER.info("handleValidateResultForAllFail false");
            return;
        }

        // 部分不满足条件，显示分析确认页
        String failPkIdString = SerializationUtils.serializeToBase64(failPkIds);
        // Stored in base64-serialized form so that doOperationClosedCallBack can read it when the
        // confirm page closes confirmed.
        formView.getPageCache().put("failpkid", failPkIdString);

        if (!handleValidateResultForSomeFail(operationResult, operate, allRowsSize, failSize, formPlugin)) {
            showBatchConfirmPageDefault(operationResult, operate, allRowsSize, failSize, formPlugin);
        }
        LOGGER.info("handleValidateResultForSomeFail false");
    }

    private void showBatchConfirmPageDefault(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        if (operationResult != null && !operationResult.isSuccess()) {
            // 确保是失败的，打印失败信息数据到日志上
            LOGGER.info(ObjectUtils.toJSONString(operationResult));
        }
        String opName = operate.getOperateName().getLocaleValue();
        String allNumLbl = ResManager.loadKDString("共选择{0}条数据，其中：", "BatchOpBaseFormService_0", "hr-htm-business", new Object[]{allRowsSize});
        // fitNum and noFitNum are the two counts the confirm page shows beside its labels.
        Integer fitNum = allRowsSize - failSize;
        String fitLbl = ResManager.loadKDString("条符合条件，可操作{0}，", "BatchOpBaseFormService_1", "hr-htm-business", new Object[]{opName});
        Integer noFitNum = failSize;
        String noFitLbl = ResManager.loadKDString("条不符合条件，将为你跳过", "BatchOpBaseFormService_2", "hr-htm-business");
        String excelName = ResManager.loadKDString("{0}操作确认数据", "BatchOpBaseFormService_3", "hr-htm-business", new Object[]{opName});
        String finalLbl = ResManager.loadKDString("“{0}”选中的数据，确定要继续吗？", "BatchOpBaseFormService_4", "hr-htm-business", new Object[]{opName});
        // 导出失败的数据
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);

        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNum, fitLbl, noFitNum, noFitLbl, finalLbl, excelName, exportDataList, headDataList);
        // The close callback carries the operate key as its action id, which lets the plugin match
        // the closed page to this operation.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, operate.getOperateKey()));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "BatchOpBaseFormService_5", "hr-htm-business"));
        formPlugin.getView().showForm(confirmPage);
    }

    protected void showValidateErrorMessage(OperationResult operationResult, FormOperate operate) {
        // 有多种不同的错误提示，直接使用系统默认的错误提示方式显示各种错误提示
        // 错误提示都相同时，只显示一条错误提示
        IFormView formView = operate.getView();
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();

        // With no infos, the full operation result is shown through the platform's default
        // display.
        if (CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
            formView.showOperationResult(operationResult, operate.getOperateName().getLocaleValue());
            return;
        }
        String firstMessage = allErrorOrValidateInfo.get(0).getMessage();
        // Messages are compared by their second space-separated token. For example "A B C"
        // compares as "B", "A " as "", and a message without a space compares whole.
        String firstErrorMsg = HRStringUtils.isNotEmpty(firstMessage) && firstMessage.contains(" ") ? firstMessage.split(" ", -1)[1] : firstMessage;

        boolean isExistsDifferentError = allErrorOrValidateInfo.stream().map(errorInfo -> {
            return HRStringUtils.isNotEmpty(errorInfo.getMessage()) && errorInfo.getMessage().contains(" ") ? (errorInfo.getMessage().split(" ", -1)[1]) : errorInfo.getMessage();
        }).anyMatch(errorMsg -> !errorMsg.equals(firstErrorMsg));
        // If any second token differs, the whole result is shown; if all are identical, a single
        // notification of that token is shown.
        if (isExistsDifferentError) {
            formView.showOperationResult(operationResult, operate.getOperateName().getLocaleValue());
        } else {
            // When the common token is empty and the result needs workflow participants, a fixed
            // prompt to assign participants is shown instead.
            if (HRStringUtils.isEmpty(firstErrorMsg) && operationResult.isNeedWfAssignPersons()) {
                formView.showErrorNotification(ResManager.loadKDString("请先指定参与人。", "BatchOpBaseFormService_6", "hr-htm-business"));
            } else {
                formView.showErrorNotification(firstErrorMsg);
            }
        }
    }
}
