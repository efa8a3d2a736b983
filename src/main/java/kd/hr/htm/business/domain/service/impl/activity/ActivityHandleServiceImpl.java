/*
 * Checks and carries out handler operations (transfer, reassign, reject) on activity records of
 * the COOP, INTERVIEW and FILETRANSLETTER types. It also sends the related messages and assembles
 * result and export data. Each check runs permission first and then handler and status, and the
 * dialog's custom parameters choose between the single-id and the list form. The deal methods take
 * the Tuple that getActivityIns builds, records in item1 and ids in item2, and return an error map
 * keyed by activity instance id, which buildOperateResultMap turns into counts and export rows.
 * Other methods read activities by status for display, send reminders and roll activity status up
 * to the quitapply bill.
 */
package kd.hr.htm.business.domain.service.impl.activity;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.htm.business.domain.repository.BosUserRepository;
import kd.hr.htm.business.domain.repository.CertifyRepository;
import kd.hr.htm.business.domain.repository.CoopHandleRepository;
import kd.hr.htm.business.domain.repository.FileTransLetterRepository;
import kd.hr.htm.business.domain.repository.InterviewRepository;
import kd.hr.htm.business.domain.repository.PermissionRepository;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.activity.IActivityHandleService;
import kd.hr.htm.business.domain.service.coop.ICoopHandleService;
import kd.hr.htm.business.domain.service.filetransletter.IFileTransLetterHandleService;
import kd.hr.htm.business.domain.service.interview.IInterviewHandleService;
import kd.hr.htm.business.servicehelper.MessageServiceHelper;
import kd.hr.htm.business.util.SendMessageUtil;
import kd.hr.htm.common.bean.dto.ActivityBean;
import kd.hr.htm.common.enums.ActivityStatusEnum;
import kd.hr.htm.common.enums.ActivityTypeEnum;
import kd.hr.htm.common.utils.ObjectUtils;

/**
 * Implements IActivityHandleService and holds no instance fields; the only shared state is the two
 * static collections built in the static block below.
 */
public class ActivityHandleServiceImpl implements IActivityHandleService {

    /**
     * Column keys shared by the export head and every export row; the two must use the same keys
     * for a row's values to land under the right column.
     */
    private static final String FIELD_REASON = "reason";
    private static final String FIELD_ISSUCCESS = "issuccess";

    /**
     * Maps an operation key to the permission item checked for it. Only transfer and reject have
     * entries, so a lookup for donothing_submit yields null.
     */
    public static final Map<String, String> PERMISSION_MAP;    // 操作按钮 : 权限项

    /**
     * Operations for which checkHandlerAndStatus, in the personal center, requires the current
     * user to still be one of the record's handlers.
     */
    public static final Set<String> HANDLER_OP_SET;    // 处理人操作 集合

    private final static Log LOGGER = LogFactory.getLog(ActivityHandleServiceImpl.class);

    /**
     * 初始化 权限列表
     */
    static {
        // Built in mutable collections and then wrapped as unmodifiable views, so nothing can
        // change the public static fields through these references.
        Map<String, String> map = Maps.newHashMap();
        map.put("donothing_transfer", "QXX0278");
        map.put("donothing_reject", "QXX0728");
        PERMISSION_MAP = Collections.unmodifiableMap(map);

        Set<String> set = Sets.newHashSet();
        set.add("donothing_transfer");
        set.add("donothing_submit");
        set.add("donothing_reject");
        HANDLER_OP_SET = Collections.unmodifiableSet(set);
    }

    /**
     * 获取权限列表
     *
     * @return
     */
    @Override
    public Map<String, String> getPermissions() {
        // Returns the shared unmodifiable map itself, not a copy; a caller that tries to put into
        // it gets UnsupportedOperationException.
        return PERMISSION_MAP;
    }

    /**
     * 检查操作权限
     * 传入pagePerm时按该权限码校验，否则管理中心按环节对应页面校验
     * 并且返回结果和对应的异常文案
     *
     * @param activityType 环节类型
     * @param isManager    是否为管理中心
     * @param operateKey   操作标识
     * @param pagePerm     权限码，null时按环节对应页面校验
     * @return
     */
    @Override
    public Tuple<Boolean, String> checkPermission(String activityType, boolean isManager, String operateKey, String pagePerm) {
        // Starts as allowed. An explicit pagePerm always wins; otherwise only the manager center
        // with a key present in PERMISSION_MAP is checked, against the page of the activity type.
        // For example donothing_submit in the manager center without pagePerm passes with no
        // permission query, and the personal center without pagePerm is never checked here.
        Boolean result = Boolean.TRUE;

        if (pagePerm != null) {
            result = PermissionRepository.getInstance().checkOperatePermission(pagePerm, PERMISSION_MAP.get(operateKey), null);
        } else if (isManager && getPermissions().containsKey(operateKey)) {
            result = PermissionRepository.getInstance().checkOperatePermission(ActivityTypeEnum.TYPE_CACHE.get(activityType).getPage(), PERMISSION_MAP.get(operateKey), null);
        }

        // On failure the localized template is filled through MessageFormat with the operation's
        // display name from getOpName; on success the message part of the Tuple is null.
        return Tuple.create(result, result ? null : MessageFormat.format(ResManager.loadKDString("\u60a8\u6ca1\u6709\u201c{0}\u201d\u64cd\u4f5c\u7684\u529f\u80fd\u6743\u9650\u3002", "ActivityHandleServiceImpl_0", "hr-htm-business", new Object[0]), getOpName(operateKey)));
    }

    /**
     * 获取操作名称
     *
     * @param operateKey 操作标识
     * @return
     */
    @Override
    public String getOpName(String operateKey) {
        // Keys other than the three handler operations yield an empty string, so the permission
        // message would show an empty name.
        String name = "";
        if ("donothing_transfer".equals(operateKey)) {
            name = ResManager.loadKDString("\u8f6c\u5904\u7406", "ActivityHandleServiceImpl_1", "hr-htm-business", new Object[0]);
        } else if ("donothing_reject".equals(operateKey)) {
            name = ResManager.loadKDString("\u9a73\u56de", "ActivityHandleServiceImpl_2", "hr-htm-business", new Object[0]);
        } else if ("donothing_submit".equals(operateKey)) {
            name = ResManager.loadKDString("\u63d0\u4ea4", "ActivityHandleServiceImpl_3", "hr-htm-business", new Object[0]);
        }
        return name;
    }

    /**
     * 检查当前登录人是否为单据处理人,单据是否为进行中
     *
     * @param activityType 环节类型
     * @param operateKey   操作标识
     * @param isManager    是否为管理中心
     * @param id           单据id
     * @return
     */
    @Override
    public Tuple<Boolean, String> checkHandlerAndStatus(String activityType, String operateKey, boolean isManager, Long id) {

        // The checks run in order and each later one runs only while isSuccess is still true, so
        // the first failing check decides the message that is returned.
        boolean isSuccess = true;
        // 查询业务单据
        DynamicObject dy = getCheckDy(activityType, id);
        String errorMsg = "";

        // getCheckDy returns null both for an activity type it does not handle and for an id with
        // no record, and both cases give the same fixed message.
        if (dy == null) {
            return Tuple.create(Boolean.FALSE, "data error!");
        }

        // 个人中心需要校验 主处理人 是否改变
        if (!isManager && HANDLER_OP_SET.contains(operateKey)) {
            // Handler ids come from each entry's fbasedataid.id. If the current user id from
            // RequestContext is not among them, the handlers were changed after the page loaded
            // and the operation is refused.
            DynamicObjectCollection handlers = dy.getDynamicObjectCollection("activityins.handlers");
            List<Long> handerList = handlers.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
            if (!handerList.contains(RequestContext.get().getCurrUserId())) {
                errorMsg = ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\uff1a\u5f53\u524d\u5904\u7406\u4eba\u5df2\u53d1\u751f\u53d8\u66f4\uff0c\u8bf7\u5237\u65b0\u9875\u9762\u3002", "ActivityHandleServiceImpl_4", "hr-htm-business", new Object[0]);
                isSuccess = false;
            }
        }

        // 检查活动状态
        String statusNumber = ActivityTypeEnum.getStatusNumber(activityType);
        // Transfer and submit need the record still pending; any other status, finished or
        // terminated, fails with the same message.
        if (isSuccess && ("donothing_transfer".equals(operateKey) || "donothing_submit".equals(operateKey))) {
            if (!ActivityStatusEnum.PENDING.getStatus().equals(dy.getString(statusNumber))) {
                errorMsg = ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\uff1a\u5f53\u524d\u5355\u636e\u4e3a\u5df2\u5b8c\u6210\u6216\u5df2\u7ec8\u6b62\uff0c\u8bf7\u5237\u65b0\u9875\u9762\u3002", "ActivityHandleServiceImpl_5", "hr-htm-business", new Object[0]);
                isSuccess = false;
            }
        }

        // 检查活动状态
        if (isSuccess && "donothing_reject".equals(operateKey)) {
            if (ActivityStatusEnum.TERMINATED.getStatus().equals(dy.getString(statusNumber))) {
                errorMsg = ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\uff1a\u5f53\u524d\u5355\u636e\u4e3a\u5df2\u7ec8\u6b62\uff0c\u8bf7\u5237\u65b0\u9875\u9762\u3002", "ActivityHandleServiceImpl_6", "hr-htm-business", new Object[0]);
                isSuccess = false;
            }
            if (ActivityStatusEnum.PENDING.getStatus().equals(dy.getString(statusNumber))) {
                errorMsg = ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\uff1a\u5f53\u524d\u5355\u636e\u4e3a\u5df2\u88ab\u9a73\u56de\uff0c\u8bf7\u5237\u65b0\u9875\u9762\u3002", "ActivityHandleServiceImpl_10", "hr-htm-business", new Object[0]);
                isSuccess = false;
            }
        }

        // errorMsg stays an empty string rather than null when every check passed.
        return Tuple.create(isSuccess, errorMsg);
    }

    /**
     * 校验环节是否合法
     *
     * @param activityType 环节类型
     * @param operateKey   操作标识
     * @param isManager    是否为管理中心
     * @param ids          单据id集合
     * @return
     */
    @Override
    public Tuple<Boolean, String> checkHandlerAndStatus(String activityType, String operateKey, boolean isManager, List<Long> ids) {

        // 查询业务单据
        String status = ActivityStatusEnum.PENDING.getStatus();   // 当前状态
        // Expected status for the list query: pending for transfer and the other keys, finished
        // for reject, mirroring the single-record rules above.
        if ("donothing_reject".equals(operateKey)) {
            // 驳回时校验已完成状态
            status = ActivityStatusEnum.FINISHED.getStatus();
        }

        // getCheckDys returns only records that match the ids, the expected status and, in the
        // personal center, the user's activity instances; it returns null for a type it does not
        // handle.
        DynamicObject[] dys = getCheckDys(activityType, isManager, ids, status);
        if (dys == null) {
            return Tuple.create(Boolean.FALSE, "illegal activity type!");
        }

        // Succeeds only if every selected id came back. Example: 3 ids are selected, one was
        // completed meanwhile, the query returns 2 records, 3 != 2, so the whole batch fails with
        // one message and no per-id detail.
        Boolean isSuccess = ids.size() == dys.length;
        String errorMsg = "";
        if (!isSuccess) {
            errorMsg = ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\uff1a\u6240\u9009\u5355\u636e\u5df2\u53d1\u751f\u53d8\u66f4\uff0c\u8bf7\u5237\u65b0\u9875\u9762\u3002", "ActivityHandleServiceImpl_7", "hr-htm-business", new Object[0]);
        }

        return Tuple.create(isSuccess, errorMsg);
    }

    /**
     * 操作前校验
     *
     * @param operateKey   操作标识
     * @param isManager    是否为管理中心
     * @param id           单据id
     * @param activityType 环节类型
     * @return
     */
    @Override
    public Tuple<Boolean, String> checkBeforeDoOp(String operateKey, boolean isManager, Long id, String activityType) {

        // 检查权限
        Tuple<Boolean, String> checkResult = checkPermission(activityType, isManager, operateKey, null);
        // Stops at the first failing check, so the handler and status query is skipped when the
        // permission is missing.
        if (!checkResult.item1) {
            return checkResult;
        }

        // 检查处理人和状态
        return checkHandlerAndStatus(activityType, operateKey, isManager, id);
    }

    /**
     * 转处理、重新分配、驳回 操作校验
     *
     * @param activityType 环节类型
     * @param operateKey   操作标识
     * @param isManager    是否为管理中心
     * @param customParams 自定义参数
     * @return
     */
    @Override
    public Tuple<Boolean, String> checkDialogBeforeDoOp(String activityType, String operateKey, boolean isManager, Map<String, Object> customParams) {

        // 检查权限
        Tuple<Boolean, String> checkResult = checkPermission(activityType, isManager, operateKey, (String) customParams.get("pageperm"));
        // A pageperm entry in customParams, when present, is passed as pagePerm and replaces the
        // page-based manager check; customParams itself must not be null.
        if (!checkResult.item1) {
            return checkResult;
        }

        // 区分列表页（多个id）和单据页（单个id）
        Object pageType = customParams.get("page_type");

        // Anything other than page_type "list", a missing value included, is handled as a bill
        // page with one id. For lists the ids value is written to JSON and parsed back as a list
        // of Long, which turns whatever numeric element types it held into Longs.
        if (ObjectUtils.isEmpty(pageType) || !"list".equals(pageType)) {
            // 检查处理人和状态
            checkResult = checkHandlerAndStatus(activityType, operateKey, isManager, HRJSONUtils.getLongValOfCustomParam(customParams.get("id")));
        } else {
            // 检查处理人和状态
            checkResult = checkHandlerAndStatus(activityType, operateKey, isManager, JSON.parseArray(JSON.toJSONString(customParams.get("ids")), Long.class));
        }

        return checkResult;
    }

    /**
     * 处理转处理操作
     *
     * @param type 环节类型
     * @param handles 要处理的环节集合
     * @param handler 新处理人
     * @param description 处理说明
     */
    @Override
    public Tuple<Boolean, Map<Long, String>> dealTransfer(String type, Tuple<DynamicObject[], List<Long>> handles, DynamicObject handler, String description) {

        // 调用活动服务批量转处理
        long start = System.currentTimeMillis();
        // Calls the remote activity service with the ids from handles.item2, the new handler's id
        // and the description, a null description being sent as an empty string; the elapsed
        // milliseconds and the raw result are logged.
        OperationResult result = (OperationResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService",
                "batchTransferTask", new Object[] {handles.item2, handler.getLong("id"), description == null ? "" : description});
        LOGGER.info(MessageFormat.format("ActivityHandleServiceImpl.dealTransfer---invokeTransfer--COS:{0}", System.currentTimeMillis() - start));
        LOGGER.info("ActivityHandleServiceImpl.dealTransfer--result:{}", result);
        // The message recipients are only the new handler; handles.item1 supplies the records the
        // messages are about.
        List<Long> personList = new ArrayList<>();
        personList.add(handler.getLong("id"));

        // 发消息 组装数据，筛选正确数据
        Tuple<Boolean, Map<Long, String>> errorInfo = buildResult(result);

        // buildResult gives TRUE with a null map when the service reported no errors, otherwise
        // FALSE with failures keyed by id; the same map is returned to the caller.
        LOGGER.info("ActivityHandleServiceImpl.dealTransfer--errorInfo:{}", errorInfo);
        // The message template comes from the activity type, and the error map (null on full
        // success) is handed along with the records.
        SendMessageUtil.sendMsgByUser(handles.item1, personList, ActivityTypeEnum.getTransferTemplateNum(type), errorInfo.item2);
        return errorInfo;
    }

    /**
     * 重分配操作
     *
     * @param type 环节类型
     * @param handles 要处理的环节集合
     * @param handlers 处理人集合
     * @param description 处理说明
     * @return
     */
    @Override
    public Tuple<Boolean, Map<Long, String>> dealAssign(String type, Tuple<DynamicObject[], List<Long>> handles, DynamicObjectCollection handlers, String description) {

        // 调用活动服务批量重新分配
        List<Long> handlerIds = Lists.newArrayListWithExpectedSize(handlers.size());
        // Handler ids are taken from each entry's fbasedataid.id in collection order; the same
        // list is both the service argument and the message recipients.
        handlers.stream().forEach(item -> handlerIds.add(item.getLong("fbasedataid.id")));

        long start = System.currentTimeMillis();
        // batchAssignTask receives the whole handler list, unlike dealTransfer, which sends a
        // single handler id.
        OperationResult result = (OperationResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSActivityService",
                "batchAssignTask", new Object[] {handles.item2, handlerIds, description == null ? "" : description});
        LOGGER.info(MessageFormat.format("ActivityHandleServiceImpl.dealTransfer---invokeTransfer--COS:{0}", System.currentTimeMillis() - start));
        Tuple<Boolean, Map<Long, String>> errorInfo = buildResult(result);


        // Reuses the transfer template of the type, so reassign and transfer messages share one
        // template.
        SendMessageUtil.sendMsgByUser(handles.item1, handlerIds, ActivityTypeEnum.getTransferTemplateNum(type), errorInfo.item2);
        return errorInfo;
    }

    /**
     * 驳回操作
     *
     * @param type 环节类型
     * @param handles 要处理的环节集合
     * @param description 处理说明
     * @return
     */
    @Override
    public Tuple<Boolean, Map<Long, String>> dealReject(String type, Tuple<DynamicObject[], List<Long>> handles, String description) {
        // Sized for every record, though only records that pass the taskswitch check add their
        // quitapply id.
        List<Long> applyIds = Lists.newArrayListWithExpectedSize(handles.item1.length);

        // Captured once before the loop so it can be put back before each record's work.
        String traceId = RequestContext.get().getTraceId();
        // item2 stays null throughout this method, so reject returns TRUE with no error map, or
        // throws when the saves fail.
        Tuple<Boolean, Map<Long, String>> errorInfo = Tuple.create(Boolean.TRUE, null); // 异常信息，为空表示成功
        Stream.of(handles.item1).forEach(item -> {

            if ((errorInfo.item2 != null) && errorInfo.item2.containsKey(item.getLong("activityins.id"))) {
                return;
            }

            // taskswitch 为 2 或 3 时不处理、不发送消息
            DynamicObject activityIns = item.getDynamicObject("activityins");
            // Records whose activity instance has taskswitch 2 or 3 are left untouched: status not
            // reset, no quitapply id collected, no message. They are still passed to update below
            // in their unchanged form.
            if ("2".equals(activityIns.getString("taskswitch")) || "3".equals(activityIns.getString("taskswitch"))) {
                LOGGER.info("ActivityHandleServiceImpl.dealReject end,need not send message");
                return ;
            }

            LOGGER.info("ActivityHandleServiceImpl.dealReject traceId={}", traceId);
            // Restores the captured trace id so the logging and message calls of every iteration
            // run under the same id.
            RequestContext.get().setTraceId(traceId);

            // Rejecting puts the record back to pending and clears its finish date on the
            // in-memory object only; nothing is saved until the transaction below.
            item.set(ActivityTypeEnum.getStatusNumber(type), ActivityStatusEnum.PENDING.getStatus());
            item.set("finishdate",null);
            applyIds.add(item.getLong("quitapply.id"));


            // The reject message goes to the record's current handlers.
            List<Long> handlerIds = item.getDynamicObjectCollection("activityins.handlers").stream().map(handler -> handler.getLong("fbasedataid.id")).collect(Collectors.toList());

            String templateNumber = ActivityTypeEnum.getRejectTemplateNum(type);
            String formId = activityIns.getString("bindbizkey");
            Long pkId = item.getLong("id");
            DynamicObject activity = item.getDynamicObject("activity");
            ILocaleString activityName = activity.getLocaleString("name");
            String billNo = activityIns.getString("biznum");
            // The message uses the record's id, the reject template of the type, the bill number
            // and the activity's localized name. The link opens the form named by bindbizkey, and
            // the nested bill is htm_quitapply with id bizbillid, which must parse as a long or
            // Long.parseLong throws in the middle of the loop.
            MessageInfo messageInfo = MessageServiceHelper.buildMessageInfo(pkId,templateNumber,handlerIds,billNo,activityName);
            String contentUrl = MessageServiceHelper.buildMessageUrl(formId,null,pkId,null);
            messageInfo.setContentUrl(contentUrl);
            messageInfo.setNestEntityNumber("htm_quitapply");
            messageInfo.setNestBillId(Long.parseLong(activityIns.getString("bizbillid")));
            MessageServiceHelper.sendMessage(messageInfo);

        });

        // 更新离职申请单状态
        DynamicObject[] applyBills = setRejectApplyBill(type, applyIds);
        // Both saves share one transaction. An exception is logged, rolls the saves back and is
        // rethrown. Messages sent in the loop above are not covered by the rollback.
        TXHandle txHandle = TX.required();
        try {
            QuitApplyHelper.getInstance().update(applyBills);

            // 更新业务状态
            update(type, handles.item1);
        } catch (Exception ex) {
            LOGGER.error(ex);
            txHandle.markRollback();
            throw ex;
        } finally {
            txHandle.close();
        }

        return errorInfo;
    }

    /**
     * 构建操作结果集
     * @param handles 转处理、重新分配、驳回 对应的单据
     * @param ids 选择的单据
     * @param errorMap 异常信息
     * @return
     */
    @Override
    public Map<String, Object> buildOperateResultMap(Tuple<DynamicObject[], List<Long>> handles, List<Long> ids, Map<Long, String> errorMap) {
        // Counts are computed first, then the head and rows for the export are added under fixed
        // keys.
        Map<String,Object> params = new HashMap<>(16);
        int errorSize = 0;
        int successSize = 0;
        // With an error map, failures are the records whose activityins.id is a key, and successes
        // are the selected ids minus that. Example: 6 ids, 5 records, 2 of them in the map gives
        // fail 2 and success 4. Without a map every loaded record counts as success and each
        // missing one as a failure: 6 ids and 5 records give 5 and 1. When handles is null both
        // stay 0.
        if (handles != null && errorMap != null) {
            for (DynamicObject dy : handles.item1) {
                if (errorMap.containsKey(dy.getLong("activityins.id"))) {
                    errorSize += 1;
                }
            }
            successSize = ids.size() - errorSize;
        } else if (handles != null) {
            successSize = handles.item1.length;
            errorSize = ids.size() - successSize;
        }

        params.put("successperson", successSize);
        params.put("failperson", errorSize);

        // 导出excel列表信息
        List<Map<String, Object>> excelDataList = initOperateResutlExportData(handles, errorMap);
        List<HRExportHeadObject> headObjectList = initOperateResultExcelHead();
        params.put("headDataList", headObjectList);
        params.put("exportDataList", excelDataList);
        // 导出excel文件名
        params.put("filename", ResManager.loadKDString("\u64cd\u4f5c\u7ed3\u679c", "ActivityHandleServiceImpl_11", "hr-htm-business", new Object[0]));

        return params;
    }

    /**
     * 初始化操作结果Excel头部
     * @return List<HRExportHeadObject> 头部集合
     */
    @Override
    public List<HRExportHeadObject> initOperateResultExcelHead() {

        // Each head key matches a key written into every row by initOperateResutlExportData; the
        // reason column is filled only on failed rows.
        List<HRExportHeadObject> headObjectList = new ArrayList<>();
        headObjectList.add(new HRExportHeadObject("quitapply.name", ResManager.loadKDString("\u59d3\u540d", "ActivityHandleServiceImpl_12", "hr-htm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("quitapply.personnumber", ResManager.loadKDString("\u5458\u5de5\u7f16\u53f7", "ActivityHandleServiceImpl_13", "hr-htm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("activity.name", ResManager.loadKDString("\u6d3b\u52a8\u540d\u79f0", "ActivityHandleServiceImpl_18", "hr-htm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject(FIELD_ISSUCCESS, ResManager.loadKDString("\u662f\u5426\u6210\u529f", "ActivityHandleServiceImpl_14", "hr-htm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject(FIELD_REASON, ResManager.loadKDString("\u9519\u8bef\u539f\u56e0", "ActivityHandleServiceImpl_15", "hr-htm-business", new Object[0])));

        return headObjectList;
    }

    /**
     * 初始化转处理、重新分配、驳回 操作的结果集
     * @param handles 转处理、重新分配、驳回 对应的单据
     * @param errorMap 异常信息
     * @return
     */
    @Override
    public List<Map<String, Object>> initOperateResutlExportData(Tuple<DynamicObject[], List<Long>> handles, Map<Long, String> errorMap) {
        if (handles == null) {
            return null;
        }

        // One row per record in handles.item1 order, whether it succeeded or not.
        List<Map<String, Object>> operateResultList = Lists.newArrayListWithExpectedSize(handles.item1.length);
        for (DynamicObject dy : handles.item1) {
            Map<String,Object> operateResultMap = new HashMap<>(16);
            operateResultMap.put("quitapply.name", dy.getString("quitapply.name"));
            operateResultMap.put("quitapply.personnumber",dy.getString("quitapply.personnumber"));
            operateResultMap.put("activity.name", dy.getString("activity.name"));
            // A record fails when its activityins.id is a key of errorMap; the reason is that
            // map's value, which buildResult fills with the error code.
            if (errorMap != null && errorMap.containsKey(dy.getLong("activityins.id"))) {
                operateResultMap.put(FIELD_ISSUCCESS,ResManager.loadKDString("\u5426", "ActivityHandleServiceImpl_17", "hr-htm-business", new Object[0]));
                operateResultMap.put(FIELD_REASON, errorMap.get(dy.getLong("activityins.id")));
            } else {
                operateResultMap.put(FIELD_ISSUCCESS,ResManager.loadKDString("\u662f", "ActivityHandleServiceImpl_16", "hr-htm-business", new Object[0]));
            }

            operateResultList.add(operateResultMap);
        }

        return operateResultList;
    }

    @Override
    public String getHandlerNames(DynamicObject billDy) {
        // Reads the handlers from the default activityins.handlers path.
        return getHandlerNames(billDy, "activityins.handlers");
    }

    /**
     * 获取处理人的姓名组装字符串
     * @param billDy 单据dy
     * @param key 处理人的key
     * @return
     */
    @Override
    public String getHandlerNames(DynamicObject billDy, String key) {
        DynamicObjectCollection handlers = billDy.getDynamicObjectCollection(key);
        // Null when the collection is absent; an empty collection gives "" below.
        if (handlers == null) {
            return null;
        }

        StringBuilder handlerNameSb = new StringBuilder();
        handlers.forEach(item -> {
            handlerNameSb.append(item.getString("fbasedataid.name")).append(';');
        });

        // Drops the trailing ';' so names come out as "A;B"; with no handlers the builder is empty
        // and "" is returned.
        int length = handlerNameSb.length();
        return length > 0 ? handlerNameSb.deleteCharAt(length - 1).toString() : "";
    }

    /**
     * 获取所有的处理人信息的组装信息
     * @param dyCol 处理人集合
     * @return
     */
    @Override
    public String getAllHandlers(DynamicObjectCollection dyCol) {
        if (dyCol == null) {
            return null;
        }

        // Each handler is written as name-number and the entries are joined by ';', for example
        // "A-001;B-002" once the last ';' is removed.
        StringBuilder handlerSb = new StringBuilder();
        dyCol.forEach(item -> {
            handlerSb.append(item.getString("fbasedataid.name"))
                    .append('-')
                    .append(item.getString("fbasedataid.number"))
                    .append(';');
        });

        int length = handlerSb.length();
        return length > 0 ? handlerSb.deleteCharAt(length - 1).toString() : "";
    }

    /**
     * 根据环节状态，更新离职申请单
     * @param quitApplyId 离职申请单
     */
    @Override
    public void handleActivityStatus(Long quitApplyId) {
        // 更新离职申请单信息
        boolean isAllFinished = CoopHandleRepository.getInstance().isAllFinished(quitApplyId , 0L);
        // The bill is loaded with only id and the two status fields. Each status is raised to
        // finished only when every activity of its kind is finished; nothing here sets it back,
        // and the bill is saved once even when neither field changed.
        DynamicObject applyDy = QuitApplyHelper.getInstance().queryOne("id,activitystatus,interviewstatus", quitApplyId);
        if (isAllFinished) {
            applyDy.set("activitystatus", ActivityStatusEnum.FINISHED.getStatus());
        }

        // Same rule for interviews, reusing the flag.
        isAllFinished = InterviewRepository.getInstance().isAllFinished(quitApplyId, 0L);
        if (isAllFinished) {
            applyDy.set("interviewstatus", ActivityStatusEnum.FINISHED.getStatus());
        }
        QuitApplyHelper.getInstance().update(applyDy);
    }

    /**
     * 根据状态获取环节信息
     * @param quitApplyId 离职申请单id
     * @param status 状态
     * @return
     */
    @Override
    public Tuple<List<ActivityBean>, Map<String, String>> getActivitiesByStatus(Long quitApplyId, String status) {

        // 查询单据
        Tuple<Map<String, List<ActivityBean>>, Map<String, String>> activityInfo = getActivityOfAllType(quitApplyId, status);

        // 组装数据
        int totalSize = getActivitySize(activityInfo.item1);
        // Capacity is the total across types; lists are appended in ActivityTypeEnum order.
        List<ActivityBean> activityList = Lists.newArrayListWithExpectedSize(totalSize);
        for (ActivityTypeEnum typeEnum : ActivityTypeEnum.values()) {
            List<ActivityBean> list = activityInfo.item1.get(typeEnum.getType());
            if (!ObjectUtils.isEmpty(list)) {
                activityList.addAll(list);
            }
        }

        // Sorted by status string, then by the "yyyy-MM-dd HH:mm" time string. That format has
        // fixed-width fields, so string order matches time order. List.sort is stable, so records
        // with equal keys keep their enum-order position.
        activityList.sort(Comparator.comparing(ActivityBean::getStatus)
                .thenComparing(ActivityBean::getTime));

        // item2 is the handler picture map, or null when no activity had handlers.
        return Tuple.create(activityList, activityInfo.item2);
    }

    /**
     * 获取消息模板信息
     * @param activityTypeEnum 环节类型
     * @return
     */
    @Override
    public String getRemindMessageTemplate(ActivityTypeEnum activityTypeEnum) {
        // Types other than COOP, INTERVIEW and CERTIFY get null.
        String templateNum = null;
        if (ActivityTypeEnum.COOP == activityTypeEnum) {
            templateNum = "htm_coop_remind";
        } else if (ActivityTypeEnum.INTERVIEW == activityTypeEnum) {
            templateNum = "htm_interview_remind";
        } else if (ActivityTypeEnum.CERTIFY == activityTypeEnum) {
            templateNum = "htm_certify_remind";
        }

        return templateNum;
    }

    /**
     * 催办
     * @param activityTypeEnum 环节类型
     * @param dy 单据dy
     */
    @Override
    public void remind(ActivityTypeEnum activityTypeEnum, DynamicObject dy) {
        // Recipients are the record's current handlers, read from fbasedataid.id.
        List<Long> handlerUserIds = dy.getDynamicObjectCollection("activityins.handlers").stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());

        String templateNumber = this.getRemindMessageTemplate(activityTypeEnum);

        DynamicObject activityIns = dy.getDynamicObject("activityins");
        String formId = activityIns.getString("bindbizkey");
        Long pkId = dy.getLong("id");
        DynamicObject activity = dy.getDynamicObject("activity");
        ILocaleString activityName = activity.getLocaleString("name");
        String billNo = activityIns.getString("biznum");
        MessageInfo messageInfo = MessageServiceHelper.buildMessageInfo(pkId, templateNumber, handlerUserIds, billNo,activityName);

        // 离职证明不设置跳转链接
        if (ActivityTypeEnum.CERTIFY != activityTypeEnum) {
            String contentUrl = MessageServiceHelper.buildMessageUrl(formId, null, pkId, null);
            messageInfo.setContentUrl(contentUrl);
        }
        // The nested bill id is parsed from bizbillid; a non-numeric value makes Long.parseLong
        // throw before the message is sent.
        messageInfo.setNestEntityNumber("htm_quitapply");
        messageInfo.setNestBillId(Long.parseLong(activityIns.getString("bizbillid")));
        MessageServiceHelper.sendMessage(messageInfo);
    }

    /**
     * 构建动态跳转链接
     * @param dy
     * @return
     */
    @Override
    public String buildUrl(DynamicObject dy) {
        String contentUrl = UrlService.getDomainContextUrl();

        // The query string follows HashMap iteration order, not insertion order, and the values go
        // in as they are, so the result is the domain URL, "/?", and pkId and formId pairs joined
        // by '&' in either order.
        Map<String, String> parameterMap = new HashMap<>(16);

        parameterMap.put("pkId", String.valueOf(dy.getLong("id")));
        parameterMap.put("formId",dy.getString("activityins.bindbizkey"));
        String paramString = parameterMap.entrySet().stream()
                .map(entry -> String.format(Locale.ROOT,"%s=%s",entry.getKey(),entry.getValue()))
                .collect(Collectors.joining("&"));

        return String.format(Locale.ROOT,"%s/?%s", contentUrl, paramString);
    }

    /**
     * 获取所有的环节信息
     * @param type 环节类型
     * @param selectFields 要查询的字段
     * @param ids id集合
     * @return
     */
    @Override
    public Tuple<DynamicObject[], List<Long>> getActivityIns(String type, String selectFields, List<Long> ids) {
        // 查询业务单据
        Tuple<DynamicObject[],List<Long>> handles = null;
        // Only the three handle services are dispatched; any other type, CERTIFY included, returns
        // null.
        if (ActivityTypeEnum.COOP.getType().equals(type)) {
            handles = ICoopHandleService.getInstance().getActivityIns(selectFields, ids);
        } else if (ActivityTypeEnum.INTERVIEW.getType().equals(type)) {
            handles = IInterviewHandleService.getInstance().getActivityIns(selectFields, ids);
        } else if (ActivityTypeEnum.FILETRANSLETTER.getType().equals(type)) {
            handles = IFileTransLetterHandleService.getInstance().getActivityIns(selectFields, ids);
        }

        return handles;
    }

    /**
     * 更新所有的环节信息
     * @param type 环节类型
     * @param dys 所有的环节数据
     */
    @Override
    public void update(String type, DynamicObject[] dys) {

        // A type outside these three saves nothing and raises no error.
        if (ActivityTypeEnum.COOP.getType().equals(type)) {
            CoopHandleRepository.getInstance().update(dys);
        } else if (ActivityTypeEnum.INTERVIEW.getType().equals(type)) {
            InterviewRepository.getInstance().update(dys);
        } else if (ActivityTypeEnum.FILETRANSLETTER.getType().equals(type)) {
            FileTransLetterRepository.getInstance().update(dys);
        }
    }

    /**
     * 组装操作结果：成功和错误信息
     * @param result 操作结果
     * @return 转换失败的结果map item1 是否成功 item2异常信息，成功为空
     */
    private Tuple<Boolean, Map<Long, String>> buildResult(final OperationResult result) {
        List<OperateErrorInfo> errorInfoList = result.getAllErrorInfo();
        if (CollectionUtils.isEmpty(errorInfoList)) {
            return Tuple.create(Boolean.TRUE, null);
        }

        // Only errors carrying an "id" custom entry are mapped; the value stored is the error
        // code, and a later error for the same id replaces an earlier one. Example: three errors,
        // one without an id, give FALSE with a map of two entries; if none has an id, the result
        // is FALSE with an empty map.
        Map<Long, String> errorMap = Maps.newHashMapWithExpectedSize(errorInfoList.size());
        for (OperateErrorInfo errorInfo : errorInfoList) {
            Map<String, String> customMap = errorInfo.getErrorCustInfos();
            if (customMap != null && customMap.get("id") != null) {
                errorMap.put(HRJSONUtils.getLongValOfCustomParam(customMap.get("id")), errorInfo.getErrorCode());
            }
        }

        return Tuple.create(Boolean.FALSE, errorMap);
    }

    /**
     * 将离职申请单中已完成的环节状态重置为进行中
     * @param type 环节类型
     * @param applyIds 离职申请单id集合
     * @return
     */
    private DynamicObject[] setRejectApplyBill(String type, List<Long> applyIds) {
        // Status field on the quitapply bill that belongs to this activity type; only id and that
        // field are loaded.
        String applyStatusNumber = ActivityTypeEnum.getApplyStatusNumber(type);
        DynamicObject[] applyBill = QuitApplyHelper.getInstance().query("id," + applyStatusNumber, applyIds);
        // Only bills whose field reads finished are reset to pending; the others are returned
        // unchanged, and the caller saves all of them.
        Stream.of(applyBill).filter(item -> ActivityStatusEnum.FINISHED.getStatus().equals(item.getString(applyStatusNumber)))
                .forEach(item -> {

                    item.set(applyStatusNumber, ActivityStatusEnum.PENDING.getStatus());
                });

        return applyBill;
    }

    /**
     * 获取所有环节的数量
     * @param activityMap 所有环节map
     * @return
     */
    private int getActivitySize(Map<String, List<ActivityBean>> activityMap) {
        int size = 0;
        if (activityMap == null || activityMap.isEmpty()) {
            return size;
        }
        // Sums the list sizes of every enum type present; missing or empty lists add nothing.
        for (ActivityTypeEnum typeEnum : ActivityTypeEnum.values()) {
            List<ActivityBean> list = activityMap.get(typeEnum.getType());
            size = ObjectUtils.isCollectionEmpty(list) ? size : size + list.size();
        }

        return size;
    }

    /**
     * 获取所有的活动
     * @param quitApplyId 离职申请单id
     * @param status 状态
     * @return
     */
    private Tuple<Map<String, List<ActivityBean>>, Map<String,String>> getActivityOfAllType(Long quitApplyId, String status) {
        // 查询接口取合作、面谈、离职证明单三类
        DynamicObject[] coopDys = CoopHandleRepository.getInstance().getByStatus(quitApplyId, status);
        // The COOP and INTERVIEW arrays must not be null since their length is read below; CERTIFY
        // yields at most one record, and a null leaves that type out of the map.
        DynamicObject[] interviewDys = InterviewRepository.getInstance().getByStatus(quitApplyId, status);
        DynamicObject certifyDy = CertifyRepository.getInstance().getByStatus(quitApplyId, status);

        Map<String, List<ActivityBean>> activityMap = new HashMap<>(16);
        // Shared by every buildActivityInfo call, so it collects the handler ids of all three
        // kinds, duplicates included, for a single picture query.
        List<Long> handlerIds = new ArrayList<>(16);

        // 组装合作数据
        if (coopDys.length > 0) {
            List<ActivityBean> coopList = Lists.newArrayListWithExpectedSize(coopDys.length);
            for (DynamicObject coopDy : coopDys) {
                coopList.add(buildActivityInfo("coopstatus", coopDy, handlerIds));
            }
            activityMap.put(ActivityTypeEnum.COOP.getType(), coopList);
        }

        // 组装面谈数据
        if (interviewDys.length > 0) {
            List<ActivityBean> interviewList = Lists.newArrayListWithExpectedSize(interviewDys.length);
            for (DynamicObject interviewDy : interviewDys) {
                interviewList.add(buildActivityInfo("interviewstatus", interviewDy, handlerIds));
            }
            activityMap.put(ActivityTypeEnum.INTERVIEW.getType(), interviewList);
        }

        // 组装离职证明数据
        if (certifyDy != null) {
            List<ActivityBean> certifyList = new ArrayList<>(16);
            // The CERTIFY status is read from quitapply.certissuestatus on the joined bill rather
            // than a status field of the record itself.
            certifyList.add(buildActivityInfo("quitapply.certissuestatus", certifyDy, handlerIds));
            activityMap.put(ActivityTypeEnum.CERTIFY.getType(), certifyList);
        }

        Map<String, String> pictureMap = null;
        // The picture query is skipped when no activity had handlers, leaving the map null.
        if (!ObjectUtils.isCollectionEmpty(handlerIds)) {
            pictureMap = BosUserRepository.getInstance().getPictures(handlerIds);
        }

        return Tuple.create(activityMap, pictureMap);
    }

    /**
     * 组装单个活动信息
     * @param statusName 状态字段名称
     * @param dy 查询出的dy
     * @param handlerIds 所有处理人id集合，用于查询头像
     * @return
     */
    private ActivityBean buildActivityInfo(String statusName, DynamicObject dy, List<Long> handlerIds) {

        if (dy == null) {
            return null;
        }

        ActivityBean activityBean = new ActivityBean();
        String status = dy.getString(statusName);
        activityBean.setStatus(status);

        Date date;
        // The time shown is the finish date for finished records and the trigger time otherwise,
        // falling back to createtime when the chosen date is null.
        if (ActivityStatusEnum.FINISHED.getStatus().equals(status)) {
            date = dy.getDate("finishdate");
        } else {
            date = dy.getDate("triggertime");
        }

        if (date == null) {
            date = dy.getDate("createtime");
        }
        activityBean.setTime(HRDateTimeUtils.format(date, "yyyy-MM-dd HH:mm"));
        activityBean.setName(dy.getString("activity.name"));

        DynamicObjectCollection handlers = dy.getDynamicObjectCollection("activityins.handlers");
        if (!ObjectUtils.isCollectionEmpty(handlers)) {
            List<Map<String,String>> handlerList = Lists.newArrayListWithExpectedSize(handlers.size());
            // Each handler adds name, number and id as strings, and its id is also appended to the
            // caller's handlerIds list.
            for (DynamicObject handler : handlers) {
                Map<String, String> handlerMap = new HashMap<>(16);
                handlerMap.put("name", handler.getString("fbasedataid.name"));
                handlerMap.put("number", handler.getString("fbasedataid.number"));
                Long handlerId = handler.getLong("fbasedataid.id");
                handlerMap.put("id", String.valueOf(handlerId));
                handlerIds.add(handlerId);
                handlerList.add(handlerMap);
            }
            // setHandler is called only when handlers exist; otherwise the bean keeps its default
            // handler value.
            activityBean.setHandler(handlerList);
        }

        return activityBean;
    }

    /**
     * 根据id和类型，查询对应单据
     * @param activityType 环节类型
     * @param id 单据id
     * @return
     */
    private DynamicObject getCheckDy(String activityType, Long id) {
        // Only the id, handlers and the type's status field are loaded, which is all
        // checkHandlerAndStatus reads; other types give null.
        DynamicObject dy = null;
        if (ActivityTypeEnum.COOP.getType().equals(activityType)) {
            dy = CoopHandleRepository.getInstance().queryOne("id,activityins.handlers,coopstatus", id);
        } else if (ActivityTypeEnum.INTERVIEW.getType().equals(activityType)) {
            dy = InterviewRepository.getInstance().queryOne("id,activityins.handlers,interviewstatus", id);
        } else if (ActivityTypeEnum.FILETRANSLETTER.getType().equals(activityType)) {
            dy = FileTransLetterRepository.getInstance().queryOne("id,activityins.handlers,filetranstatus", id);
        }

        return dy;
    }

    /**
     * 根据ids 和类型，查询对应单据集合
     * @param activityType 环节类型
     * @param isManager 是否为管理中心
     * @param ids 单据id集合
     * @param status 单据状态
     * @return
     */
    private DynamicObject[] getCheckDys(String activityType, boolean isManager, List<Long> ids, String status) {
        DynamicObject[] dys = null;

        // Stays null in the manager center, so the repository query gets no activity instance
        // filter from here; in the personal center it holds what the handle service returns for
        // the ids.
        List<Long> activityInsIds = null;
        if (ActivityTypeEnum.COOP.getType().equals(activityType)) {

            if (!isManager) {
                activityInsIds = ICoopHandleService.getInstance().getActivityInsOfUser(ids);
            }
            // 校验具体状态
            dys = CoopHandleRepository.getInstance().query("id", ids, activityInsIds, status, isManager);
        } else if (ActivityTypeEnum.INTERVIEW.getType().equals(activityType)) {
            if (!isManager) {
                activityInsIds = IInterviewHandleService.getInstance().getActivityInsOfUser(ids);
            }
            dys = InterviewRepository.getInstance().query("id", ids, activityInsIds, status, isManager);
        } else if (ActivityTypeEnum.FILETRANSLETTER.getType().equals(activityType)) {
            if (!isManager) {
                activityInsIds = IFileTransLetterHandleService.getInstance().getActivityInsOfUser(ids);
            }
            dys = FileTransLetterRepository.getInstance().query("id", ids, activityInsIds, status, isManager);
        }

        // Null when the type is none of the three, which the list check reports as an illegal
        // activity type.
        return dys;
    }
}
