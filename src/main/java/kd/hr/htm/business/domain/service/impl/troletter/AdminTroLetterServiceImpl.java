/*
 * Runs the administrative introduction letter workflow for list, detail and quit-handling plugins.
 * It validates a selected row and then opens either a reissue confirmation or the modal letter
 * edit form, depending on status. It also confirms completion and records print and preview
 * results. Every status decision goes through getPrintTroLetterStatusFlag, where a terminated quit
 * overrides the quit apply's letter status. Completion raises the letter's issue count, stamps its
 * finish date, sets the quit apply to finished and sends the quit activity message, all in one
 * TX.required transaction. Preview writes a log built by setLog, and the letter's lastoperate and
 * operatelogid later decide which log getAdminTroLetterLogByLastOpt returns.
 */
package kd.hr.htm.business.domain.service.impl.troletter;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.htm.business.application.IHtmToHrcsAppService;
import kd.hr.htm.business.domain.repository.AdminTroLetterLogRepository;
import kd.hr.htm.business.domain.repository.AdminTroLetterRepository;
import kd.hr.htm.business.domain.repository.FileTransLetterRepository;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.quit.IQuitStaffService;
import kd.hr.htm.business.domain.service.troletter.IAdminTroLetterService;
import kd.hr.htm.common.enums.ActivityStatusEnum;
import kd.hr.htm.common.enums.PrintCertifyStatus;
import kd.hr.htm.common.enums.PrintPriviewTypeEnum;
import kd.hr.htm.common.enums.QuitStatusEnum;
import kd.hr.htm.common.enums.YesNo;

/**
 * description: 开具行政介绍信服务实现
 *
 */
public class AdminTroLetterServiceImpl implements IAdminTroLetterService {

    /**
     * Reads and writes letter records, either by their own id or filtered by quitapply.id. The
     * three repository fields are the only state the class keeps.
     */
    private final AdminTroLetterRepository troLetterRepository = AdminTroLetterRepository.getInstance();

    /**
     * Holds the issuance log rows of each letter. They are queried by the letter's key and saved
     * on preview and on print.
     */
    private final AdminTroLetterLogRepository logRepository = AdminTroLetterLogRepository.getInstance();

    /**
     * Used for quit apply updates inside transactions. Lookups elsewhere go through
     * QuitApplyHelper.getInstance() directly.
     */
    private final QuitApplyHelper quitApplyHelper = QuitApplyHelper.getInstance();

    /**
     * 开具行政介绍信预校验,离职办理也调用
     */
    @Override
    public void isuAdminTroLetterValidate(AfterDoOperationEventArgs args, ListSelectedRowCollection selectedRows,
                                          HRDataBaseList pluginList, boolean isQuithand) {
        // Messages and dialogs go to the list plugin's own view, so they appear over the list.
        IFormView view = pluginList.getView();
        // Only the first row's key is read here. It is passed on only after the size check below
        // has confirmed exactly one row is selected.
        Object pkId = selectedRows.get(0).getPrimaryKeyValue();
        // 1、判断列表操作是否是：开具行政介绍信
        if ("tbl_isu".equals(((FormOperate) args.getSource()).getOperateKey())) {
            // 2、判断每次只能处理一条数据
            if (selectedRows.size() != 1) {
                view.showMessage(ResManager.loadKDString("每次只能处理一条数据。", "QuitCertifyServiceImpl_0",
                        "hr-htm-business", new Object[0]));
                return;
            }
            // 4、处理开具行政介绍信弹窗
            dealTroLetterDialog(args, pluginList, view, pkId, isQuithand);
        }
    }

    /**
     * 开具行政介绍信确认办结校验
     */
    @Override
    public void confirmFinishValidate(AfterDoOperationEventArgs args, ListSelectedRowCollection selectedRows,
                                      HRDataBaseList pluginList) {
        IFormView view = pluginList.getView();
        // This key is used as the letter id for both the letter query and the log query below.
        Object pkId = selectedRows.get(0).getPrimaryKeyValue();
        // 2、判断每次只能处理一条数据
        if (selectedRows.size() != 1) {
            view.showMessage(ResManager.loadKDString("每次只能处理一条数据。", "QuitCertifyServiceImpl_4",
                    "hr-htm-business", new Object[0]));
            return;
        }
        //行政关系表
        DynamicObject adminTroLetter = troLetterRepository.queryOne("id,quitapply.admintrostatus,quitapply.quitstatus,"
                + "quitapply.id,issuancetimes,finishdate,activity.number,activityins", Long.valueOf(pkId.toString()));
        // 查询不到数据
        if (adminTroLetter == null) {
            // A missing record means the selected key no longer matches any letter.
            view.showMessage(ResManager.loadKDString("数据异常", "QuitCertifyServiceImpl_3",
                    "hr-htm-business", new Object[0]));
            return;
        }
        //无开具记录判断
        DynamicObject[] letterLog = logRepository.query("id", Long.valueOf(pkId.toString()));
        // Confirming needs at least one log row for this letter, so it must have been issued
        // before it can be confirmed. An empty array stops here.
        if (letterLog.length==0) {
            view.showMessage(ResManager.loadKDString("无开具行政介绍信记录，请先开具行政介绍信后再确认。", "AdminTroLetterServiceImpl_0",
                    "hr-htm-business", new Object[0]));
            return;
        }
        // 5、离职状态为已终止离职时不允许开具行政介绍信,是行政关系表的离职状态判断
        String openDetailFlag = getPrintTroLetterStatusFlag(adminTroLetter);
        // Terminated is checked before finished because the flag returns the terminated marker
        // whenever the quit is terminated, whatever the letter status is.
        if (PrintCertifyStatus.TERMINATED.getValue().equals(openDetailFlag)){
            view.showMessage(ResManager.loadKDString("该员工已终止离职，不允许开具行政介绍信。", "AdminTroLetterServiceImpl_1",
                    "hr-htm-business", new Object[0]));
            return;
        }
        // 6、行政介绍信开具状态为已完成
        if (ActivityStatusEnum.FINISHED.getStatus().equals(openDetailFlag)){//已完成
            view.showMessage(ResManager.loadKDString("行政介绍信开具已完成，请勿再次确认。", "AdminTroLetterServiceImpl_2",
                    "hr-htm-business", new Object[0]));
            return;
        }
        // 7、行政介绍信开具状态为待处理
        if (ActivityStatusEnum.PENDING.getStatus().equals(openDetailFlag)){

            // The activity instance behind this task. Its taskstatus decides whether the workflow
            // task must be claimed and submitted before any record changes.
            DynamicObject activityinsObj = adminTroLetter.getDynamicObject("activityins");
            Long currUserId = RequestContext.get().getCurrUserId();
            // 移交以后的状态：待签收，已签收，已拒绝。
            boolean canUseTaskStatus =
                    IHtmToHrcsAppService.getInstance().canSubmitStatus(activityinsObj.getString("taskstatus"));
            // For a submittable task, the current user first claims it and then consents to it. If
            // either call fails, its result is shown and the method returns before any record is
            // touched. For other task statuses this step is skipped and only the records are
            // updated.
            if (canUseTaskStatus) {//待签收
                // 1签收任务
                OperationResult activityAddHandlerResult = IHtmToHrcsAppService.getInstance()
                        .activityAddHandler(activityinsObj, currUserId);
                if (!activityAddHandlerResult.isSuccess()) {
                    view.showOperationResult(activityAddHandlerResult);
                    return;
                }
                // 2提交任务，调用动作实例接口，任务完成
                OperationResult consentTaskResult =
                        IHtmToHrcsAppService.getInstance().consentTask(activityinsObj.getLong("id"), currUserId, "");
                if (!consentTaskResult.isSuccess()) {
                    view.showOperationResult(consentTaskResult);
                    return;
                }
            }

            /**
             * 行政关系表状态:行政介绍信开具状态，行政介绍信已开具次数。
             * 行政介绍信开具状态改为已完成
             * 已开具次数加1
             */
            adminTroLetter.set("issuancetimes", adminTroLetter.getInt("issuancetimes") + 1);
            // Worked example: a letter already issued twice has issuancetimes 2, which becomes 3
            // once confirmed. The finish date is set to the current server time.
            adminTroLetter.set("finishdate", new Date());
            // 离职申请表：行政介绍信开具状态
            DynamicObject quitApply = QuitApplyHelper.getInstance()
                    .queryOne("admintrostatus", adminTroLetter.getLong("quitapply.id"));
            // The quit apply is loaded with only admintrostatus, the one field this step changes.
            quitApply.set("admintrostatus", ActivityStatusEnum.FINISHED.getStatus());
            // Both updates and the activity message share one transaction; an exception marks it
            // for rollback and is rethrown, and the finally block closes it either way.
            TXHandle txHandle = TX.required();
            try {
                // 1、更新行政关系表
                troLetterRepository.updateDataOne(adminTroLetter);
                // 2、更新离职申请表：行政介绍信开具状态
                quitApplyHelper.update(quitApply);
                //开具完成发送流程到下一个节点消息
                IQuitStaffService.getInstance().sendQuitActivityMsg(adminTroLetter.getLong("quitapply.id"), adminTroLetter.getString("activity.number"));
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            } finally {
                txHandle.close();
            }
            // Reached only after the transaction closes without an exception. The refresh reloads
            // the list so the row shows its new status.
            view.showSuccessNotification(ResManager.loadKDString("操作成功", "QuitCertifyServiceImpl_11",
                    "hr-htm-business", new Object[0]));
            view.invokeOperation("refresh");
            view.sendFormAction(view);
        }else {
            // Any flag other than terminated, finished or pending ends here with the generic data
            // error.
            view.showMessage(ResManager.loadKDString("数据异常", "QuitCertifyServiceImpl_3",
                    "hr-htm-business", new Object[0]));
        }
    }

    /**
     * 打开行政关系表界面,在界面上点击开具行政介绍信
     * @param view
     * @param pkId
     */
    @Override
    public void showAdminTroLetterDetailPage(IFormView view, Object pkId) {
        //点击完开具行政介绍信后，打开行政关系表界面，上面进行的操作都只是为了打开这个界面
        BaseShowParameter showParameter = new BaseShowParameter();
        // 传递参数使开具行政介绍信页面的保存按钮行为与其他界面不相同
        Map<String, Object> map = new HashMap<>();
        map.put("isEditPage", "1");
        showParameter.setCustomParams(map);
        showParameter.setCaption(ResManager.loadKDString("开具行政介绍信。", "AdminTroLetterServiceImpl_3",
                "hr-htm-business", new Object[0]));
        // Opens the letter form modally in edit mode on the given key, so pkId must be a letter
        // id, not a quit apply id.
        showParameter.setFormId("htm_admintroletter");
        showParameter.setPkId(pkId);//行政关系表主键
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        view.showForm(showParameter);
    }

    /**
     * 开具行政介绍信弹窗处理
     */
    @Override
    public void dealTroLetterDialog(AfterDoOperationEventArgs args, AbstractFormPlugin pluginList, IFormView view,
                                    Object pkId, boolean isQuitHand) {

        //获取id 应该是行政关系表主键
        String pkStr=pkId.toString();
        // From the letter list, pkLong is the letter's own id. From quit handling it is the quit
        // apply id, which is why the two branches query differently.
        Long pkLong = HRJSONUtils.getLongValOfCustomParam(pkId);
        DynamicObject adminTroLetter;
        if (isQuitHand) {
            // In quit handling, the letter is found through its quit apply. Only a letter flagged
            // iseffective matches.
            adminTroLetter = troLetterRepository
                    .queryOne("id,quitapply.admintrostatus,quitapply.quitstatus,issuancetimes",
                            new QFilter[] {new QFilter("quitapply.id", "=", pkLong),
                            new QFilter("iseffective", "=", Boolean.TRUE)});
            // 1、判断该人员是否发起行政关系表
            if (adminTroLetter == null) {
                DynamicObject quitapply;
                // The quit apply is read only to pass the person's name as the message's format
                // argument.
                quitapply = QuitApplyHelper.getInstance().queryOne("person", Long.valueOf(pkStr));
                view.showMessage(ResManager.loadKDString(
                        "该人员无行政介绍信开具任务，或离职流程未到达该任务节点。不允许操作开具行政介绍信。",
                        "AdminTroLetterServiceImpl_4", "hr-htm-business", new Object[] {quitapply.getString("person.name")}));
                return;
            }
        }else {
            // From the letter list, the key is queried directly as the letter id.
            adminTroLetter = troLetterRepository.queryOne("id,quitapply.admintrostatus,quitapply.quitstatus,issuancetimes", pkLong);
        }
        // 查询不到数据
        if (adminTroLetter == null) {
            // Only the letter-list branch can reach this with null, since the quit-handling branch
            // already returned.
            view.showMessage(ResManager.loadKDString("数据异常", "QuitCertifyServiceImpl_3",
                    "hr-htm-business", new Object[0]));
            return;
        }
        // 4、离职状态为已终止离职时不允许开具行政介绍信
        String openDetailFlag = getPrintTroLetterStatusFlag(adminTroLetter);
        if (PrintCertifyStatus.TERMINATED.getValue().equals(openDetailFlag)) {
            view.showMessage(ResManager.loadKDString("该员工已终止离职，不允许开具行政介绍信。", "AdminTroLetterServiceImpl_1",
                    "hr-htm-business", new Object[0]));
            return;
        }
        // 5、行政介绍信开具状态为已完成
        if (ActivityStatusEnum.FINISHED.getStatus().equals(openDetailFlag)) {
            // A finished letter may be issued again. showConfirm asks first when an earlier
            // issuance is logged, and otherwise opens the edit page directly.
            showConfirm(args,pluginList, view, adminTroLetter.get("id"));
            return;
        }
        // 6、行政介绍信开具状态为待处理
        if (ActivityStatusEnum.PENDING.getStatus().equals(openDetailFlag)) {
            // Pending letters go straight to the edit form. The letter's own id is passed rather
            // than the incoming key, which may be a quit apply id.
            showAdminTroLetterDetailPage(view,adminTroLetter.get("id"));
            return;
        }
        // Any other status means the task is not reachable; a missing quit apply means the list is
        // stale. From the letter list the quit is the letter's.
        DynamicObject quitapply = QuitApplyHelper.getInstance().queryOne("person",
                isQuitHand ? Long.valueOf(pkStr) : adminTroLetter.getLong("quitapply.id"));
        if (quitapply == null) {
            view.showMessage(ResManager.loadKDString("数据已发生改变，请刷新列表重试。",
                    "QuitCertifyServiceImpl_12", "hr-htm-business", new Object[0]));
            return;
        }
        // Reached for any flag that is not terminated, finished or pending, once the quit apply
        // has been found.
        view.showMessage(ResManager.loadKDString(
                "该人员无行政介绍信开具任务，或离职流程未到达该任务节点。不允许操作开具行政介绍信。",
                "AdminTroLetterServiceImpl_4", "hr-htm-business", new Object[] {quitapply.getString("person.name")}));
    }

    /**
     * 取行政介绍信开具状态标识：离职状态为已终止离职时返回终止标识，否则返回离职申请的行政介绍信开具状态
     *
     * @param adminTroLetter 行政关系表对象
     */
    @Override
    public String getPrintTroLetterStatusFlag(DynamicObject adminTroLetter) {
        // Example: a quit whose quitstatus equals the terminated status yields the terminated
        // marker even when admintrostatus already reads finished. Otherwise admintrostatus is
        // returned unchanged.
        if (QuitStatusEnum.TERMINATED.getStatus().equals(adminTroLetter.getString("quitapply.quitstatus"))) {
            return PrintCertifyStatus.TERMINATED.getValue();
        }
        return adminTroLetter.getString("quitapply.admintrostatus");
    }

    /**
     * 更新离职申请和行政关系表 (打印联动) 1.行政关系表 行政介绍信开具状态改为已完成 已开具次数加1 2.离职申请的行政介绍信开具状态改为已完成
     */
    @Override
    public void updateQuitApplyAndAdminTroLetterByPrint(DynamicObject adminTroLetter) {
        //这里的入参也是行政关系表对象

        DynamicObject newAdminTroLetter = troLetterRepository.queryOne(
                "quitapply,lastoperate,issuancetimes,finishdate,activity.number",
                new QFilter[] {new QFilter("id", "=", adminTroLetter.getLong("id"))});
        // The new count comes from the caller's object, not from the record just loaded. For
        // example, issuancetimes 1 in the argument writes 2.
        newAdminTroLetter.set("issuancetimes", adminTroLetter.getInt("issuancetimes") + 1);
        newAdminTroLetter.set("finishdate", new Date());
        // 离职申请表：行政介绍信开具状态
        DynamicObject quitApply = QuitApplyHelper.getInstance().queryOne("admintrostatus",
                newAdminTroLetter.getLong("quitapply.id"));
        // The quit apply's letter status becomes finished, the same change confirmFinishValidate
        // makes.
        quitApply.set("admintrostatus", ActivityStatusEnum.FINISHED.getStatus());
        //按最后操作类型取行政关系表的操作记录
        DynamicObject adminTroLetterLog = getAdminTroLetterLogByLastOpt(adminTroLetter.getLong("id"), YesNo.YES.getValue());
        // Stamping modifytime marks this log as printed, which is the condition the LIST branch of
        // getAdminTroLetterLogByLastOpt looks for. The last-operation type passed is YES's value,
        // so the branch taken depends on how it compares with the PrintPriviewTypeEnum values.
        adminTroLetterLog.set("modifytime", new Date());
        // The log, the letter and the quit apply are saved, and the activity message sent, in one
        // transaction. An exception marks it for rollback and is rethrown, and close runs in every
        // case.
        TXHandle txHandle = TX.required();
        try {
            logRepository.save(adminTroLetterLog);
            // 1、更新行政关系表
            troLetterRepository.save(newAdminTroLetter);
            // 2、更新离职申请表：行政介绍信开具状态
            quitApplyHelper.update(quitApply);
            //开具完成发送流程到下一个节点消息
            IQuitStaffService.getInstance().sendQuitActivityMsg(newAdminTroLetter.getLong("quitapply.id"), newAdminTroLetter.getString("activity.number"));
        } catch (Exception ex) {
            txHandle.markRollback();
            throw ex;
        } finally {
            txHandle.close();
        }
    }

    /**
     * 根据最后操作类型，选择日志从详情，到列表，最后行政关系表那条,默认为行政关系表
     */
    @Override
    public DynamicObject getAdminTroLetterLogByLastOpt(Long pk, String lastOpt) {

        // These are the log fields that previews and prints read, plus modifytime, which the LIST
        // branch tests.
        String properties =
            "number,filetransdep,filerecdep,filerecaddr,changereason,contact,phone,postcode,agent,modifytime,createtime,creator";
        // Fetches every log row of the letter. The empty object created next is returned whenever
        // no row qualifies.
        DynamicObject[] dynamicObjects = logRepository.query(properties, pk);
        DynamicObject dynamicObject = logRepository.generateEmptyDynamicObject();
        // 日志设置modifytime预览时会动态添加上去
        if (PrintPriviewTypeEnum.DETAIL.getValue().equals(lastOpt)){
            // DETAIL takes the first row returned, so the query's row order decides which log this
            // is.
            return dynamicObjects[0];
        } else if (PrintPriviewTypeEnum.LIST.getValue().equals(lastOpt)){
            Optional<DynamicObject> modifiedLog =
                    Arrays.stream(dynamicObjects).filter(row -> row.get("modifytime") != null).findFirst();
            // LIST returns the first row that has a modifytime set, as stamped by the print
            // update. If no row has one, the empty object is returned.
            return modifiedLog.isPresent() ? modifiedLog.get() : dynamicObject;
        }
        // 按行政关系表记录的操作日志id查找
        DynamicObject adminTroLetter = troLetterRepository.queryOne("operatelogid", pk);
        // Any other lastOpt uses the log id stored in the letter's operatelogid by
        // updateAdminTroLetterByHandLogPreview. An id that matches no row gives the empty object.
        Long logId = adminTroLetter.getLong("operatelogid");
        Optional<DynamicObject> any =
            Arrays.stream(dynamicObjects).filter(row -> logId.equals(row.getLong("id"))).findAny();
        return any.isPresent() ? any.get() : dynamicObject;
    }

    /**
     * 更新行政关系表，通过手动补打印
     */
    @Override
    public void updateAdminTroLetterByHandLogPreview(Long id, Long logId, String lastOpt) {
        //行政关系表
        DynamicObject adminTroLetter = troLetterRepository.queryAdminTroLetter(id);
        // Records which path the last print came from and which log it used, so a later
        // getAdminTroLetterLogByLastOpt call can pick that log.
        adminTroLetter.set("lastoperate", lastOpt);
        adminTroLetter.set("operatelogid", logId);
        troLetterRepository.updateDataOne(adminTroLetter);
    }

    /**
     * 打印并预览更新行政关系表单/打印数据库入库方法
     */
    @Override
    public void updateAdminTroLetterByPreview(DynamicObject adminTroLetter) {
        // The stored letter is reloaded and only its lastoperate is changed. The new log instead
        // copies its values from the caller's object through setLog.
        DynamicObject newAdminTroLetter = troLetterRepository.queryAdminTroLetter(adminTroLetter.getLong("id"));
        // 1、更新行政关系表
        newAdminTroLetter.set("lastoperate", PrintPriviewTypeEnum.DETAIL.getValue());
        // 2、行政关系表日志入库
        DynamicObject adminTroLetterLog = logRepository.generateEmptyDynamicObject();
        setLog(adminTroLetter, adminTroLetterLog);
        // modifier is set here, in addition to the handler and creator already filled in by
        // setLog.
        adminTroLetterLog.set("modifier", RequestContext.get().getCurrUserId());
        // The letter and its new log are saved together; an exception marks the transaction for
        // rollback and is rethrown.
        TXHandle txHandle = TX.required();
        try {
            troLetterRepository.save(newAdminTroLetter);
            logRepository.save(adminTroLetterLog);
        } catch (Exception ex) {
            txHandle.markRollback();
            throw ex;
        } finally {
            txHandle.close();

        }
    }

    /**
     * 页面开具行政介绍信回调
     */
    @Override
    public void openAdminTroLetterValidate(AfterDoOperationEventArgs args, ListSelectedRowCollection selectedRows,
                                           HRDataBaseList pluginList, boolean isQuithand) {
        // Follows the same flow as isuAdminTroLetterValidate, but answers to the issueadmintro
        // operation key instead of tbl_isu.
        IFormView view = pluginList.getView();
        Object pkId = selectedRows.get(0).getPrimaryKeyValue();
        // 1、判断列表操作是否是：开具行政介绍信
        if ("issueadmintro".equals(((FormOperate) args.getSource()).getOperateKey())) {
            // 2、判断每次只能处理一条数据
            if (selectedRows.size() != 1) {
                view.showMessage(ResManager.loadKDString("每次只能处理一条数据。", "QuitCertifyServiceImpl_0",
                        "hr-htm-business", new Object[0]));
                return;
            }
            // 4、处理开具行政介绍信弹窗
            dealTroLetterDialog(args, pluginList, view, pkId, isQuithand);
        }
    }

    /**
     * Looks up the file transfer letter of a quit apply, returning its receiving department,
     * address, postcode, contact and phone.
     */
    @Override
    public DynamicObject getFileTransLetterHandleByQuitApplyId(long quitApplyId){
        // The filter matches on the quit apply id stored in the file transfer letter.
        QFilter qFilter = new QFilter("quitapply.id", "=", quitApplyId);
        // 按离职申请查询转档函记录
        return FileTransLetterRepository.getInstance().queryOne("filerecdep,filerecaddr,postcode,contact,phone",qFilter.toArray());
    }

    /**
     * 设置行政关系表日志
     */
    private void setLog(DynamicObject adminTroLetter, DynamicObject adminTroLetterLog) {
        // Copies the letter's id, number, issuance type, person, department, address, reason and
        // contact fields onto the log. Handler and creator are then set to the current user, and
        // both time fields to the current server time.
        adminTroLetterLog.set("troletterid", adminTroLetter.get("id"));
        adminTroLetterLog.set("number", adminTroLetter.get("number"));
        adminTroLetterLog.set("issuancetype", adminTroLetter.get("issuancetype"));
        adminTroLetterLog.set("person", adminTroLetter.get("person"));
        adminTroLetterLog.set("filetransdep", adminTroLetter.get("filetransdep"));
        adminTroLetterLog.set("filerecdep", adminTroLetter.get("filerecdep"));
        adminTroLetterLog.set("filerecaddr", adminTroLetter.get("filerecaddr"));
        adminTroLetterLog.set("changereason", adminTroLetter.get("changereason"));
        adminTroLetterLog.set("contact", adminTroLetter.get("contact"));
        adminTroLetterLog.set("phone", adminTroLetter.get("phone"));
        adminTroLetterLog.set("postcode", adminTroLetter.get("postcode"));
        adminTroLetterLog.set("agent", adminTroLetter.get("agent"));
        adminTroLetterLog.set("handler", RequestContext.get().getCurrUserId());
        adminTroLetterLog.set("handletime", new Date());
        adminTroLetterLog.set("creator", RequestContext.get().getCurrUserId());
        adminTroLetterLog.set("createtime", new Date());

    }

    /*
    已有开具记录时提示上次操作并确认是否再次开具，否则直接打开开具页面
     */
    private void showConfirm(AfterDoOperationEventArgs args, AbstractFormPlugin pluginList, IFormView view, Object primaryKeyValue) {
        // Fetches the latest logged issuance of this letter. A null result means none was found,
        // and the edit page then opens without asking.
        HashMap<String, String> lastoptMap =
                logRepository.getLastPrintDateAndPerson(HRJSONUtils.getLongValOfCustomParam(primaryKeyValue));
        HashMap<String, String> optMap = new HashMap<>();
        // Maps a logged issuancetype to its label: 0 means a paper print and 1 means a send. Any
        // other type leaves the label null in the message.
        optMap.put("0", ResManager.loadKDString("打印纸质行政介绍信。", "AdminTroLetterServiceImpl_5",
            "hr-htm-business", new Object[0]));
        optMap.put("1", ResManager.loadKDString("发送行政介绍信。", "AdminTroLetterServiceImpl_6",
            "hr-htm-business", new Object[0]));

        if (lastoptMap == null) {
            showAdminTroLetterDetailPage(view, primaryKeyValue);
        } else {
            // MessageFormat fills the person name, log time and operation label into the three
            // placeholders. The plugin's confirm callback receives the user's answer under the id
            // htm_admintroletterlog_callbackid.
            view.showConfirm(MessageFormat
                .format(ResManager.loadKDString("“{0}”已于“{1}”操作“{2}”，确定要再次开具行政介绍信吗？",
                        "AdminTroLetterServiceImpl_7", "hr-htm-business", new Object[0]),
                    lastoptMap.get("personname"), lastoptMap.get("logcreatetime"), optMap
                        .get(lastoptMap.get("issuancetype"))), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("htm_admintroletterlog_callbackid", pluginList));
        }
    }

}
