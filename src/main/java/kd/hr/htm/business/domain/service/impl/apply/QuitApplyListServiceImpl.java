/*
 * Builds the column headings and row maps for three Excel exports about quit applications: the
 * pre-submit check, the pre-revoke check, and the result of a batch operation. Each heading method
 * lists HRExportHeadObject keys that match the keys its data method puts into every row. The
 * islegal, reason, issuccess and other field constants are shared between the heading and data
 * methods. The two check-data methods read per-bill validation results from maps keyed by the
 * bill's position in the input array. buildOperateResultMap combines the operation-result headings
 * and rows into one parameter map, together with success and failure counts and a file name.
 */
package kd.hr.htm.business.domain.service.impl.apply;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.apply.IQuitApplyListService;
import kd.hr.htm.common.enums.QuitApplyTypeEnum;
import kd.hr.htm.common.enums.QuitStatusEnum;
import kd.hr.htm.common.utils.EnumValueUtils;

/**
 * @description 离职列表通用处理
 */
public class QuitApplyListServiceImpl implements IQuitApplyListService {

    /**
     * Keys shared by the heading and data methods, so that each row value and its heading use the
     * same key.
     */
    private static final String FIELD_ISLEGAL = "islegal";
    private static final String FIELD_REASON = "reason";
    private static final String FIELD_ISSUCCESS = "issuccess";
    private static final String FIELD_OTHER = "other";

    @Override
    public List<HRExportHeadObject> initCommitConfirmExcelHead() {
        List<HRExportHeadObject> headObjectList = new ArrayList<>();
        headObjectList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "QuitApplyListServiceImpl_0", "hr-htm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("personnumber", ResManager.loadKDString("工号", "QuitApplyListServiceImpl_1", "hr-htm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("org", ResManager.loadKDString("人事管理组织", "QuitApplyListServiceImpl_2", "hr-htm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("quitstatus", ResManager.loadKDString("离职状态", "QuitApplyListServiceImpl_3", "hr-htm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("billstatus", ResManager.loadKDString("单据状态", "QuitApplyListServiceImpl_4", "hr-htm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject(FIELD_ISLEGAL, ResManager.loadKDString("是否可提交", "QuitApplyListServiceImpl_5", "hr-htm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject(FIELD_REASON, ResManager.loadKDString("不可提交原因", "QuitApplyListServiceImpl_6", "hr-htm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject(FIELD_OTHER, ResManager.loadKDString("其他流程中事务", "QuitApplyListServiceImpl_12", "hr-htm-business", new Object[0])));
        return headObjectList;
    }

    /**
     * Builds one row per bill, in array order. errorLog and perChgLog are keyed by the bill's
     * array index, so they must be built from the same array order as quitBills. The id key has no
     * matching heading column. Every bill needs an org and a quitstatus that is a key of
     * QuitStatusEnum.STATUS_CACHE, because both lookups are dereferenced directly.
     */
    @Override
    public List<Map<String, Object>> initCommitConfirmExportData(
        DynamicObject[] quitBills,
        Map<Integer, Tuple<Boolean, String>> errorLog,
        Map<Integer, String> perChgLog) {
        List<Map<String, Object>> exportDataList = Lists.newArrayListWithExpectedSize(quitBills.length);

        for (int index = 0; index < quitBills.length; index++) {
            DynamicObject quitBill = quitBills[index];
            Map<String, Object> exportData = Maps.newHashMapWithExpectedSize(16);
            exportData.put("id", quitBill.getLong("id"));
            exportData.put("name", quitBill.getString("name"));
            exportData.put("personnumber", quitBill.getString("personnumber"));
            exportData.put("org", quitBill.getDynamicObject("org").getLocaleString("name").toString());
            exportData.put("quitstatus", QuitStatusEnum.STATUS_CACHE.get(
                quitBill.getString("quitstatus")).getValue());
            exportData.put("billstatus", EnumValueUtils.getBillStatusValue(quitBill.getString("billstatus")));

            // There are three cases. A result whose first item is FALSE marks the bill as not
            // submittable, and its second item becomes the reason. Any other result marks the bill
            // submittable but still copies its message. No result at all means submittable with no
            // reason key. For example, errorLog {2: (false, "msg")} gives row 2 islegal 否 (no) and
            // reason msg, while rows 0 and 1 get 是 (yes).
            Tuple<Boolean, String> validateRes = errorLog.get(index);
            if (validateRes != null && Boolean.FALSE.equals(errorLog.get(index).item1)) {
                exportData.put(FIELD_REASON, errorLog.get(index).item2);
                exportData.put( FIELD_ISLEGAL, ResManager.loadKDString("否", "QuitApplyListServiceImpl_7", "hr-htm-business", new Object[0]));
            } else if(validateRes != null) {
                exportData.put( FIELD_ISLEGAL, ResManager.loadKDString("是", "QuitApplyListServiceImpl_8", "hr-htm-business", new Object[0]));
                exportData.put(FIELD_REASON,  errorLog.get(index).item2);
            } else{
                exportData.put( FIELD_ISLEGAL, ResManager.loadKDString("是", "QuitApplyListServiceImpl_8", "hr-htm-business", new Object[0]));
            }
            // A missing or empty perChgLog entry is written as 无 (none) in the other column
            // instead of being left empty.
            String otherMsg = perChgLog.get(index);
            exportData.put(FIELD_OTHER,HRStringUtils.isEmpty(otherMsg) ?
                ResManager.loadKDString("无", "QuitApplyListServiceImpl_17", "hr-htm-business", new Object[0])
            : otherMsg);

            exportDataList.add(exportData);
        }
        return exportDataList;
    }

    @Override
    public List<HRExportHeadObject> inituncommitConfirmExcelHead() {
        List<HRExportHeadObject> headObjectList = new ArrayList<>();
        headObjectList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "QuitApplyListServiceImpl_0", "hr-htm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("applytype", ResManager.loadKDString("离职申请类型", "QuitApplyListServiceImpl_9", "hr-htm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("quitstatus", ResManager.loadKDString("离职状态", "QuitApplyListServiceImpl_3", "hr-htm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject(FIELD_ISLEGAL, ResManager.loadKDString("是否可撤销", "QuitApplyListServiceImpl_10", "hr-htm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject(FIELD_REASON, ResManager.loadKDString("不可撤销原因", "QuitApplyListServiceImpl_11", "hr-htm-business", new Object[0])));
        return headObjectList;
    }

    /**
     * Rows for the revoke check. errorlog maps a bill's array index to its reason, and any
     * non-null entry marks that bill as not revocable. Bills absent from errorlog get 是 (yes) and
     * no reason key. As in the submit export, quitstatus must be a key of STATUS_CACHE.
     */
    @Override
    public List<Map<String, Object>> inituncommitConfirmExportData(
        DynamicObject[] quitBills,
        Map<Integer, String> errorlog) {
        List<Map<String, Object>> exportDataList = Lists.newArrayListWithExpectedSize(quitBills.length);
        for (int index = 0; index < quitBills.length; index++) {
            DynamicObject quitBill = quitBills[index];
            Map<String, Object> exportData = Maps.newHashMapWithExpectedSize(16);
            exportData.put("id", quitBill.getLong("id"));
            exportData.put("name", quitBill.getString("name"));
            exportData.put("applytype", QuitApplyTypeEnum.getDescription(quitBill.getString("applytype")));
            exportData.put("quitstatus", QuitStatusEnum.STATUS_CACHE.get(
                quitBill.getString("quitstatus")).getValue());
            if (errorlog.get(index) != null) {
                exportData.put(FIELD_ISLEGAL, ResManager.loadKDString("否", "QuitApplyListServiceImpl_7", "hr-htm-business", new Object[0]));
                exportData.put(FIELD_REASON, errorlog.get(index));
            } else {
                exportData.put(FIELD_ISLEGAL, ResManager.loadKDString("是", "QuitApplyListServiceImpl_8", "hr-htm-business", new Object[0]));
            }
            exportDataList.add(exportData);
        }
        return exportDataList;
    }

    @Override
    public List<HRExportHeadObject> initOperateResultExcelHead() {
        List<HRExportHeadObject> headObjectList = new ArrayList<>();
        headObjectList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "QuitApplyListServiceImpl_0", "hr-htm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject("personnumber", ResManager.loadKDString("工号", "QuitApplyListServiceImpl_1", "hr-htm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject(FIELD_ISSUCCESS, ResManager.loadKDString("是否成功", "QuitApplyListServiceImpl_13", "hr-htm-business", new Object[0])));
        headObjectList.add(new HRExportHeadObject(FIELD_REASON, ResManager.loadKDString("错误原因", "QuitApplyListServiceImpl_14", "hr-htm-business", new Object[0])));
        return headObjectList;
    }

    /**
     * The id lists are reused as List<Long> through unchecked casts. failIds is appended to the
     * caller's successIds list itself, so after this call successIds also holds the failed ids.
     * buildOperateResultMap takes its counts before calling, so those counts still reflect the
     * original split.
     */
    @Override
    public List<Map<String, Object>> initOperateResutlExportData(List<Object> successIds, List<Object> failIds) {
        List<Long> queryIds = (List<Long>)(List) successIds;
        queryIds.addAll((Collection<? extends Long>) ((Collection)failIds));
        // One query loads name and person number for both id sets. Rows follow the order the query
        // returns, which need not match the order of the input lists.
        DynamicObject[] quitApplyDys = QuitApplyHelper.getInstance().query("name,personnumber", new QFilter[]{new QFilter("id", "in", queryIds)});
        List<Map<String, Object>> operateResultList = Lists.newArrayListWithExpectedSize(successIds.size() + quitApplyDys.length);
        for (DynamicObject quitApplyDy : quitApplyDys) {
            Long id = quitApplyDy.getLong("id");
            final Map<String, Object> operateResultMap = new HashMap(16);
            operateResultMap.put("name", quitApplyDy.getString("name"));
            operateResultMap.put("personnumber", quitApplyDy.getString("personnumber"));
            // failIds.contains is called with a Long, so a failed id matches only when failIds
            // holds Long values. Every unmatched record counts as a success and gets no reason
            // key.
            if (failIds.contains(id)) {
                //是否可成功发起
                operateResultMap.put(FIELD_ISSUCCESS, ResManager.loadKDString("否", "QuitApplyListServiceImpl_7", "hr-htm-business", new Object[0]));
                //错误原因
                operateResultMap.put(FIELD_REASON,ResManager.loadKDString("该人员还有未检测通过的信息。", "QuitApplyListServiceImpl_15", "hr-htm-business", new Object[0]));
            } else {
                operateResultMap.put(FIELD_ISSUCCESS, ResManager.loadKDString("是", "QuitApplyListServiceImpl_8", "hr-htm-business", new Object[0]));
            }
            operateResultList.add(operateResultMap);
        }
        return operateResultList;
    }

    @Override
    public Map<String, Object> buildOperateResultMap(List<Object> successIds, List<Object> failIds) {
        // successperson and failperson are counted here, before initOperateResutlExportData
        // appends failIds to successIds. With 3 successes and 2 failures the counts are 3 and 2;
        // reading successIds afterwards would give 5.
        Map<String, Object> params = new HashMap<>(16);
        params.put("successperson", successIds.size());
        params.put("failperson", failIds.size());
        // The rows and headings come from IQuitApplyListService.getInstance() rather than from
        // this object, so whichever implementation that returns supplies them.
        List<Map<String, Object>> excelDataList = IQuitApplyListService.getInstance().initOperateResutlExportData(
            successIds,failIds);
        List<HRExportHeadObject> headObjectList = IQuitApplyListService.getInstance().initOperateResultExcelHead();
        params.put("headDataList", headObjectList);
        params.put("exportDataList", excelDataList);
        //操作结果
        params.put("filename", ResManager.loadKDString("操作结果", "QuitApplyListServiceImpl_16", "hr-htm-business", new Object[0]));
        return params;
    }
}
