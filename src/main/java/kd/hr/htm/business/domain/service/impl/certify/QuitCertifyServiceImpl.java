/*
 * Tracks quit certificates and their issue logs, where a log counts as issued only once its
 * modifytime is set. Preview operations record on the certificate which kind of operation came
 * last (lastoperate), and for a manual reprint also which log (operatelogid). A later print uses
 * that record to pick a log and stamp it. finishCertify then saves the log, the certificate and
 * the quit apply in one transaction and sends the activity message. getIssuedLogs collects the
 * issued logs of every certificate of a quit apply in modifytime order, and numbering, latest
 * dates per issue type and the reprint choice all rest on it. The list handlers check the
 * selection and the quit apply's status flag before they open the edit page, ask to confirm a
 * repeat issue, or finish the certificate.
 */
package kd.hr.htm.business.domain.service.impl.certify;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.htm.business.application.IHtmToHrcsAppService;
import kd.hr.htm.business.domain.repository.CertifyLogRepository;
import kd.hr.htm.business.domain.repository.CertifyRepository;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.certify.IQuitCertifyCacheService;
import kd.hr.htm.business.domain.service.certify.IQuitCertifyService;
import kd.hr.htm.business.domain.service.quit.IQuitStaffService;
import kd.hr.htm.common.enums.ActivityStatusEnum;
import kd.hr.htm.common.enums.PrintCertifyStatus;
import kd.hr.htm.common.enums.PrintPriviewTypeEnum;
import kd.hr.htm.common.enums.QuitCertificationStatusEnum;
import kd.hr.htm.common.enums.QuitStatusEnum;

/**
 * description: 离职证明服务实现
 */
public class QuitCertifyServiceImpl implements IQuitCertifyService {

    private static final Log LOGGER = LogFactory.getLog(QuitCertifyServiceImpl.class);

    /**
     * Shared by getIssuedLogs and getCertifyLogByLastOpt, so both return logs with the same
     * columns, including modifytime, the issue mark.
     */
    private static final String LOG_FIELDS = "id,certifyhandle,number,issuancetype,handler,createtime,modifytime";

    private final CertifyRepository certifyRepository = CertifyRepository.getInstance();

    private final CertifyLogRepository logRepository = CertifyLogRepository.getInstance();

    private final QuitApplyHelper quitApplyHelper = QuitApplyHelper.getInstance();

    /**
     * 表单预览时更新离职证明：记录预览日志，日志打印后才算开具
     */
    @Override
    @Deprecated
    public void updateCertifyByPreview(DynamicObject certify) {
        // Reloads the stored certificate, so only lastoperate changes on the saved row; DETAIL
        // makes a later print pick the newest log.
        DynamicObject newCertify = CertifyRepository.queryCertify(certify.getLong("id"));
        newCertify.set("lastoperate", PrintPriviewTypeEnum.DETAIL.getValue());
        // Built from the caller's object with modifytime unset, so this log does not count as
        // issued until a print stamps it.
        DynamicObject certifyLog = newLog(certify);
        // TX.required lets the certificate update and the log save commit or roll back together.
        TXHandle txHandle = TX.required();
        try {
            certifyRepository.updateDataOne(newCertify);
            logRepository.save(certifyLog);
        } catch (Exception ex) {
            // Marked before rethrowing, so a failed log save also undoes the certificate update.
            txHandle.markRollback();
            LOGGER.error(ex);
            throw ex;
        } finally {
            txHandle.close();
        }
    }

    @Override
    public void updateCertifyByListPreview(Long id, String operationNumber) {
        DynamicObject certify = CertifyRepository.queryCertify(id);
        // Only lastoperate is written; for the LIST value a later print takes the newest log that
        // is already issued.
        certify.set("lastoperate", operationNumber);
        certifyRepository.updateDataOne(certify);
    }

    /**
     * 通过手动补打印更新离职证明：记下该离职证明在本离职申请中最近开具的日志，打印时按它开具
     */
    @Override
    public void updateCertifyByHandCertifyLogPreview(Long quitApplyId, Long certifyId, String operationNumber) {
        DynamicObject certify = CertifyRepository.queryCertify(certifyId);
        certify.set("lastoperate", operationNumber);
        // getIssuedLogs ascends by modifytime, so reduce keeps the last match: for logs 11 (issued
        // day 1) and 12 (day 3), operatelogid becomes 12. With no match, operatelogid keeps its
        // stored value.
        Arrays.stream(getIssuedLogs(quitApplyId)).filter(log -> log.getLong("certifyhandle") == certifyId)
                .reduce((first, second) -> second).ifPresent(log -> certify.set("operatelogid", log.getLong("id")));
        certifyRepository.updateDataOne(certify);
    }

    /**
     * 打印联动：按最后操作类型取日志并盖上开具时间，完成离职证明
     */
    @Override
    @Deprecated
    public void updateQuitApplyAndCertifyByPrint(DynamicObject certify) {
        // Fresh row holding lastoperate and the counters that finishCertify updates.
        DynamicObject newCertify = certifyRepository.queryOne("quitapply,lastoperate,issuancetimes,finishdate,activity.number",
                certify.getLong("id"));
        DynamicObject certifyLog = getCertifyLogByLastOpt(certify.getLong("id"), newCertify.getString("lastoperate"));
        // With no matching log the certificate is still finished; finishCertify just skips the log
        // save.
        if (certifyLog != null) {
            // The stamp marks the log as issued; it is persisted inside finishCertify's
            // transaction.
            certifyLog.set("modifytime", new Date());
        }
        finishCertify(newCertify, certifyLog);
    }

    /**
     * 线上生成证明并完成打印；同一个单据只处理一次，处理成功后缓存已打印标识
     */
    @Override
    public void completePrint(DynamicObject certify) {
        long certifyId = certify.getLong("id");
        IQuitCertifyCacheService cacheService = IQuitCertifyCacheService.getInstance();
        // The flag is set only after finishCertify returns, so an attempt that throws leaves no
        // flag and can run again.
        if (cacheService.getIsPrintedCache(certifyId)) {
            LOGGER.info("QuitCertifyServiceImpl.completePrint printed already,certifyId:{}", certifyId);
            return;
        }
        DynamicObject newCertify = certifyRepository.queryOne("quitapply,issuancetimes,finishdate,activity.number", certifyId);
        // A new log stamped at once, so it counts as issued as soon as it is saved.
        DynamicObject certifyLog = newLog(certify);
        certifyLog.set("modifytime", new Date());
        finishCertify(newCertify, certifyLog);
        cacheService.setCacheByPrint(certifyId);
    }

    /**
     * 证明序号：本离职申请已开具的离职证明数加一
     */
    @Override
    public String getCertifyNumber(long certifyId, long quitApplyId) {
        // Counts issued logs across every certificate of the quit apply: with two issued, the next
        // number is "3".
        return String.valueOf(getIssuedLogs(quitApplyId).length + 1);
    }

    /**
     * 已经完成的离职证明序列：本离职申请已开具的证明日志，按开具先后编号
     */
    @Override
    public List<HashMap<String, Object>> getCertifyAllNumber(Long quitApplyId) {
        DynamicObject[] logs = getIssuedLogs(quitApplyId);
        List<HashMap<String, Object>> result = new ArrayList<>(logs.length);
        // Numbers follow modifytime order: three issued logs get "1", "2" and "3", with the
        // earliest as "1".
        for (int i = 0; i < logs.length; i++) {
            HashMap<String, Object> map = new HashMap<>(8);
            map.put("id", logs[i].getLong("id"));
            map.put("certifyhandle", logs[i].getLong("certifyhandle"));
            map.put("number", String.valueOf(i + 1));
            map.put("issuancetype", logs[i].getString("issuancetype"));
            map.put("handler", logs[i].getString("handler.name"));
            map.put("modifytime", logs[i].getDate("modifytime"));
            result.add(map);
        }
        return result;
    }

    /**
     * 按开具方式（"0"打印、"1"发送）取最近一次开具时间，未开具过的方式不在结果中
     */
    @Override
    public Map<String, Date> getIsCom(DynamicObject quitApply) {
        Map<String, Date> result = new HashMap<>(2);
        // Logs ascend by modifytime, so a later log overwrites the earlier date of its type: type
        // "0" issued on days 1 and 4 and type "1" on day 2 give {"0": day 4, "1": day 2}.
        for (DynamicObject log : getIssuedLogs(quitApply.getLong("id"))) {
            result.put(log.getString("issuancetype"), log.getDate("modifytime"));
        }
        return result;
    }

    /**
     * 根据最后操作类型取日志：详情取最新一条，列表取最新已开具的一条，其余取离职证明记下的日志；没有则返回null
     */
    @Override
    public DynamicObject getCertifyLogByLastOpt(Long quitCertifyId, String opreation) {
        // Every log of the certificate, issued or not, newest createtime first.
        DynamicObject[] logs = logRepository.query(LOG_FIELDS,
                new QFilter[] {new QFilter("certifyhandle", QCP.equals, quitCertifyId)}, "createtime desc");
        if (PrintPriviewTypeEnum.DETAIL.getValue().equals(opreation)) {
            return logs.length == 0 ? null : logs[0];
        } else if (PrintPriviewTypeEnum.LIST.getValue().equals(opreation)) {
            // The first log with a modifytime in createtime-descending order, that is, the most
            // recently created issued log.
            return Arrays.stream(logs).filter(log -> log.get("modifytime") != null).findFirst().orElse(null);
        }
        // Any other operation uses the log id stored by updateCertifyByHandCertifyLogPreview; an
        // id that is not among this certificate's logs gives null.
        long logId = certifyRepository.queryOne("operatelogid", quitCertifyId).getLong("operatelogid");
        return Arrays.stream(logs).filter(log -> log.getLong("id") == logId).findFirst().orElse(null);
    }

    /**
     * 离职状态为已终止离职时返回终止标识，否则返回离职申请的离职证明开具状态
     */
    @Override
    public String getPrintCertifyStatusFlag(DynamicObject certify) {
        // A terminated quit overrides certissuestatus, so callers compare the result against both
        // PrintCertifyStatus and ActivityStatusEnum codes.
        if (QuitStatusEnum.TERMINATED.getStatus().equals(certify.getString("quitapply.quitstatus"))) {
            return PrintCertifyStatus.TERMINATED.getValue();
        }
        return certify.getString("quitapply.certissuestatus");
    }

    /**
     * 开具离职证明校验：所选行是离职证明（needPrint 只说明是否按模版生成证明文件）
     */
    @Override
    public void openCertifyValidate(AfterDoOperationEventArgs event, ListSelectedRowCollection selectedRows,
                                    HRDataBaseList listView, boolean needPrint) {
        IFormView view = listView.getView();
        // Only the "tbl_isu" operation is handled; other operation keys leave the view unchanged.
        if ("tbl_isu".equals(((FormOperate) event.getSource()).getOperateKey())) {
            if (selectedRows.size() != 1) {
                view.showMessage(ResManager.loadKDString("每次只能处理一条数据。", "QuitCertifyServiceImpl_0",
                        "hr-htm-business", new Object[0]));
                return;
            }
            // false means the selected primary key is a certificate id, not a quit apply id.
            dealCertifyDialog(event, listView, view, selectedRows.get(0).getPrimaryKeyValue(), false);
        }
    }

    @Override
    public void showCertifyDeatilPage(IFormView view, Object selectRowId) {
        BaseShowParameter showParameter = new BaseShowParameter();
        Map<String, Object> map = new HashMap<>();
        // Custom parameter passed to htm_certifymange; the form opens modally in edit status on
        // the given primary key.
        map.put("isEditPage", "1");
        showParameter.setCustomParams(map);
        showParameter.setCaption(ResManager.loadKDString("开具离职证明", "QuitCertifyServiceImpl_7",
                "hr-htm-business", new Object[0]));
        showParameter.setFormId("htm_certifymange");
        showParameter.setPkId(selectRowId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        view.showForm(showParameter);
    }

    /**
     * 离职证明确认办结
     */
    @Override
    public void confirmFinishValidate(AfterDoOperationEventArgs event, ListSelectedRowCollection selectedRows,
                                      HRDataBaseList listView) {
        IFormView view = listView.getView();
        if (selectedRows.size() != 1) {
            view.showMessage(ResManager.loadKDString("每次只能处理一条数据。", "QuitCertifyServiceImpl_4",
                    "hr-htm-business", new Object[0]));
            return;
        }
        // The list primary key is converted to a Long certificate id.
        Long pkId = HRJSONUtils.getLongValOfCustomParam(selectedRows.get(0).getPrimaryKeyValue());
        // Loads the status flags, activityins and the fields finishCertify updates in one query.
        DynamicObject certify = certifyRepository.queryOne("id,quitapply.certissuestatus,quitapply.quitstatus,"
                + "quitapply.id,issuancetimes,finishdate,activity.number,activityins", pkId);
        if (certify == null) {
            view.showMessage(ResManager.loadKDString("数据异常", "QuitCertifyServiceImpl_3",
                    "hr-htm-business", new Object[0]));
            return;
        }
        // Any log of the certificate is enough, issued or not.
        if (logRepository.query("id", new QFilter[] {new QFilter("certifyhandle", QCP.equals, pkId)}, null).length == 0) {
            view.showMessage(ResManager.loadKDString("无开具离职证明记录，请先开具离职证明后再确认。", "QuitCertifyServiceImpl_13",
                    "hr-htm-business", new Object[0]));
            return;
        }
        // Checks run in order: terminated quit, already finished, then any status other than
        // pending is rejected as abnormal data.
        String flag = getPrintCertifyStatusFlag(certify);
        if (PrintCertifyStatus.TERMINATED.getValue().equals(flag)) {
            view.showMessage(ResManager.loadKDString("该员工已终止离职，不允许开具离职证明。", "QuitCertifyServiceImpl_14",
                    "hr-htm-business", new Object[0]));
            return;
        }
        if (ActivityStatusEnum.FINISHED.getStatus().equals(flag)) {
            view.showMessage(ResManager.loadKDString("离职证明开具已完成，请勿再次确认。", "QuitCertifyServiceImpl_15",
                    "hr-htm-business", new Object[0]));
            return;
        }
        if (!ActivityStatusEnum.PENDING.getStatus().equals(flag)) {
            view.showMessage(ResManager.loadKDString("数据异常", "QuitCertifyServiceImpl_3",
                    "hr-htm-business", new Object[0]));
            return;
        }
        DynamicObject activityins = certify.getDynamicObject("activityins");
        Long currUserId = RequestContext.get().getCurrUserId();
        IHtmToHrcsAppService hrcsAppService = IHtmToHrcsAppService.getInstance();
        // 任务可提交时先签收再提交任务
        if (hrcsAppService.canSubmitStatus(activityins.getString("taskstatus"))) {
            // The current user is added as handler, then the task is consented; either failure is
            // shown and stops before any status change.
            OperationResult result = hrcsAppService.activityAddHandler(activityins, currUserId);
            if (result.isSuccess()) {
                result = hrcsAppService.consentTask(activityins.getLong("id"), currUserId, "");
            }
            if (!result.isSuccess()) {
                view.showOperationResult(result);
                return;
            }
        }
        // No new log is saved here; issuancetimes still rises by one and both quit apply statuses
        // become finished.
        finishCertify(certify, null);
        view.showSuccessNotification(ResManager.loadKDString("操作成功", "QuitCertifyServiceImpl_11",
                "hr-htm-business", new Object[0]));
        // Refresh reloads the list so the changed status shows.
        view.invokeOperation("refresh");
        view.sendFormAction(view);
    }

    /**
     * 开具离职证明弹窗处理；needFrontOp为true时selectRowId是离职申请id（离职办理），否则是离职证明id
     */
    @Override
    public void dealCertifyDialog(AfterDoOperationEventArgs event, AbstractFormPlugin plugin, IFormView view,
                                  Object selectRowId, boolean needFrontOp) {
        Long pkId = HRJSONUtils.getLongValOfCustomParam(selectRowId);
        String fields = "id,quitapply.certissuestatus,quitapply.quitstatus,issuancetimes";
        DynamicObject certify;
        if (needFrontOp) {
            // From a quit apply id, only its effective certificate is taken; none means the person
            // has no certificate task.
            certify = certifyRepository.queryOne(fields, new QFilter[] {new QFilter("quitapply.id", QCP.equals, pkId),
                    new QFilter("iseffective", QCP.equals, Boolean.TRUE)});
            if (certify == null) {
                showNoTask(view, pkId);
                return;
            }
        } else {
            // From a certificate id, a deleted row gives null and the data-error message below.
            certify = certifyRepository.queryOne(fields, pkId);
        }
        if (certify == null) {
            view.showMessage(ResManager.loadKDString("数据异常", "QuitCertifyServiceImpl_3",
                    "hr-htm-business", new Object[0]));
            return;
        }
        String flag = getPrintCertifyStatusFlag(certify);
        if (PrintCertifyStatus.TERMINATED.getValue().equals(flag)) {
            view.showMessage(ResManager.loadKDString("该员工已终止离职，不允许开具离职证明。", "QuitCertifyServiceImpl_14",
                    "hr-htm-business", new Object[0]));
        } else if (ActivityStatusEnum.FINISHED.getStatus().equals(flag)) {
            // A finished certificate asks before issuing again rather than opening the page at
            // once.
            showConfirm(plugin, view, certify.get("id"));
        } else if (ActivityStatusEnum.PENDING.getStatus().equals(flag)) {
            // A pending certificate opens the issue page directly.
            showCertifyDeatilPage(view, certify.get("id"));
        } else {
            // Any other status shows the no-task message, looked up by the quit apply id.
            showNoTask(view, needFrontOp ? pkId : certify.getLong("quitapply.id"));
        }
    }

    /**
     * 已有开具记录时提示上次操作并确认是否再次开具，否则直接打开开具页面
     */
    private void showConfirm(AbstractFormPlugin plugin, IFormView view, Object certifyId) {
        HashMap<String, String> lastoptMap = logRepository.getLastPrintDateAndPerson(HRJSONUtils.getLongValOfCustomParam(certifyId));
        // No issued log yet, so there is nothing to confirm and the page opens directly.
        if (lastoptMap == null) {
            showCertifyDeatilPage(view, certifyId);
            return;
        }
        // Maps issuancetype codes to the texts for the confirm message; an unknown code puts null
        // into it.
        Map<String, String> optMap = new HashMap<>(2);
        optMap.put("0", ResManager.loadKDString("打印纸质离职证明。", "QuitCertifyServiceImpl_8", "hr-htm-business", new Object[0]));
        optMap.put("1", ResManager.loadKDString("发送离职证明", "QuitCertifyServiceImpl_9", "hr-htm-business", new Object[0]));
        // The plugin receives the user's answer under the callback id "htm_certifylog_callbackid".
        view.showConfirm(MessageFormat.format(ResManager.loadKDString("“{0}”已于“{1}”操作“{2}”，确定要再次开具离职证明吗？",
                        "QuitCertifyServiceImpl_10", "hr-htm-business", new Object[0]), lastoptMap.get("personname"),
                        lastoptMap.get("logcreatetime"), optMap.get(lastoptMap.get("issuancetype"))),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("htm_certifylog_callbackid", plugin));
    }

    /**
     * 离职申请已不存在时提示刷新，否则提示该人员无离职证明开具任务
     */
    private void showNoTask(IFormView view, Long quitApplyId) {
        // A missing quit apply means the list is stale, so a refresh hint is shown instead of the
        // person's name.
        DynamicObject quitApply = quitApplyHelper.queryOne("person", quitApplyId);
        if (quitApply == null) {
            view.showMessage(ResManager.loadKDString("数据已发生改变，请刷新列表重试。", "QuitCertifyServiceImpl_12",
                    "hr-htm-business", new Object[0]));
            return;
        }
        view.showMessage(MessageFormat.format(ResManager.loadKDString(
                "“{0}”无离职证明开具任务，或离职流程未到达该任务节点。不允许操作开具离职证明。", "QuitCertifyServiceImpl_16",
                "hr-htm-business", new Object[0]), quitApply.getString("person.name")));
    }

    /**
     * 完成离职证明：开具次数加1，离职申请的离职证明开具状态和证照状态改为已完成，保存日志并发送流程到下一个节点消息
     */
    private void finishCertify(DynamicObject certify, DynamicObject certifyLog) {
        // The issue count rises by one per finish, for example from 2 to 3, and finishdate is set
        // to now.
        certify.set("issuancetimes", certify.getInt("issuancetimes") + 1);
        certify.set("finishdate", new Date());
        long quitApplyId = certify.getLong("quitapply.id");
        // The quit apply is loaded separately because only its two status fields are changed and
        // saved.
        DynamicObject quitApply = quitApplyHelper.queryOne("certissuestatus,certificationstatus", quitApplyId);
        quitApply.set("certissuestatus", ActivityStatusEnum.FINISHED.getStatus());
        quitApply.set("certificationstatus", QuitCertificationStatusEnum.FINISHED.getStatus());
        // Log, certificate, quit apply and the activity message run inside one try, so an
        // exception from any of them rolls back the saves.
        TXHandle txHandle = TX.required();
        try {
            if (certifyLog != null) {
                logRepository.save(certifyLog);
            }
            certifyRepository.updateDataOne(certify);
            quitApplyHelper.update(quitApply);
            IQuitStaffService.getInstance().sendQuitActivityMsg(quitApplyId, certify.getString("activity.number"));
        } catch (Exception ex) {
            txHandle.markRollback();
            LOGGER.error(ex);
            throw ex;
        } finally {
            txHandle.close();
        }
    }

    /**
     * 已开具（打印或发送后盖上modifytime）的日志，覆盖该离职申请的全部离职证明，按开具先后排列
     */
    private DynamicObject[] getIssuedLogs(long quitApplyId) {
        // Every certificate of the quit apply is included, with no filter on whether it is
        // effective.
        DynamicObject[] certifys = certifyRepository.query("id", new QFilter[] {new QFilter("quitapply", QCP.equals, quitApplyId)});
        List<Long> certifyIds = new ArrayList<>(certifys.length);
        Arrays.stream(certifys).forEach(certify -> certifyIds.add(certify.getLong("id")));
        // Only logs with a modifytime are returned, oldest issue first.
        return logRepository.query(LOG_FIELDS, new QFilter[] {new QFilter("certifyhandle", QCP.in, certifyIds),
                QFilter.isNotNull("modifytime")}, "modifytime asc");
    }

    /**
     * 按调用方的离职证明生成日志，经办人和创建人是当前用户
     */
    private DynamicObject newLog(DynamicObject certify) {
        DynamicObject certifyLog = logRepository.generateEmptyDynamicObject();
        Long currUserId = RequestContext.get().getCurrUserId();
        // number, issuancetype and person come from the caller's object, so the caller must have
        // them loaded; modifytime is left for the print to set.
        certifyLog.set("certifyhandle", certify.get("id"));
        certifyLog.set("number", certify.get("number"));
        certifyLog.set("issuancetype", certify.get("issuancetype"));
        certifyLog.set("person", certify.get("person"));
        certifyLog.set("handler", currUserId);
        certifyLog.set("handletime", new Date());
        certifyLog.set("creator", currUserId);
        certifyLog.set("createtime", new Date());
        certifyLog.set("modifier", currUserId);
        return certifyLog;
    }
}
