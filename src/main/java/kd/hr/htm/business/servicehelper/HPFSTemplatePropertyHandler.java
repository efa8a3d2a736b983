/*
 * Applies the effect of quit bills to the employee's personnel records. saveHPFSEffectMessage
 * fills each bill's before/after fields and its job entry rows, then batch-saves the bills. It
 * then builds one person-change parameter object per bill. For bills whose parameters were built,
 * it reads the employee's current attached records and writes modified or invalidated history
 * versions into each object's entity records. It then calls a remote batch save once per bill.
 * buildAttachInfo must run before savePersonInfo, because setPersonParams reads the entity records
 * that buildAttachInfo fills. Failed bills get synresult set to No and are persisted; their ids
 * are returned.
 */
package kd.hr.htm.business.servicehelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.LogPrivacyUtil;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.repository.QuitHandleRepository;
import kd.hr.htm.common.enums.YesNo;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hpfs.business.config.repository.DevParamConfigRepository;
import kd.sdk.hr.hpfs.business.mservice.helper.ChgRecordHelper;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;
import kd.sdk.hr.hpfs.business.service.impl.PerSaveSuccessService;
import kd.sdk.hr.hpfs.utils.HpfsSetSysAndEnddateUtils;
import kd.sdk.hr.hpfs.utils.PerChgNewBillUtils;
import kd.sdk.hr.hpfs.utils.PersonParamsBuilder;
import kd.sdk.hr.htm.perchg.IQuitChgExtendService;

public class HPFSTemplatePropertyHandler {

    private static final Log LOGGER = LogFactory.getLog(HPFSTemplatePropertyHandler.class);
    /**
     * Entities whose current records for the leaving employee are rewritten as MODIFY history
     * versions in updateEmployeeAttach. savePersonInfo also sends their change records.
     * hrpi_empnonentrel is read from hrpi_empentrel.
     */
    private static String[] PAGE_ARRAY = new String[] {"hrpi_empjobrel", "hrpi_baselocation", "hrpi_contrworkloc", "hrpi_workcalenrel", "hrpi_empcadre",
        "hrpi_empnonentrel"};

    /**
     * Entities whose current records expireCmpEmp turns into INVALID history versions. Their
     * change records are also sent by savePersonInfo.
     */
    private static String[] PAGE_INVALID_ARRAY = new String[] {"hrpi_managingscope", "hrpi_cmpemp"};

    /**
     * One shared instance, called after every successful person save.
     */
    private static PerSaveSuccessService PER_SAVE_SUCCESS_SERVICE = new PerSaveSuccessService();

    /**
     * Filled once by the static block from both arrays. setPersonParams only gets a usable entity
     * type for names listed in PAGE_ARRAY or PAGE_INVALID_ARRAY.
     */
    private static Map<String, MainEntityType> PAGE_MAP; // key:实体，value:对应的模型map

    static {
        // Merges both arrays into one map of eight entity types, loaded when the class is
        // initialised.
        Map<String, MainEntityType> map = new HashMap<>(16);
        for (String page : PAGE_ARRAY) {
            map.put(page, EntityMetadataCache.getDataEntityType(page));
        }
        for (String page : PAGE_INVALID_ARRAY) {
            map.put(page, EntityMetadataCache.getDataEntityType(page));
        }
        PAGE_MAP = map;
    }

    /**
     * A missing config row gives false. Otherwise the stored string goes through
     * Boolean.parseBoolean, so only "true" in any letter case gives true.
     */
    public static boolean isNewTemplate() {
        DynamicObject dy = DevParamConfigRepository.queryConfigByBusinessKey("htm_quit_hpfs_new");
        return dy == null ? false : Boolean.parseBoolean(dy.getString("businessvalue"));
    }

    /**
     * 员工信息生效
     *
     * @param bills 离职单据
     * @return 生效失败的单据id
     */
    public static List<Long> saveHPFSEffectMessage(DynamicObject[] bills) {
        LOGGER.info("HPFSTemplatePropertyHandler.saveHPFSEffectMessage start");
        try {
            // Works on each bill in place, so the batch save below persists these values. Setting
            // the person chgtype to UNCHANGED, the employment one to MODIFY and the job one to
            // INVALID marks what the quit does to each part.
            Arrays.stream(bills).forEach(bill -> {
                // 组织、部门、岗位信息 b_ermanfile 的赋值
                bill.set("b_ermanfile", bill.get("ermanfile"));
                bill.set("b_effectivedate", bill.get("quiteffectdate"));
                bill.set("bb_p_chgtype", ChgModeEnum.UNCHANGED.getChgMode());
                bill.set("bb_e_chgtype", ChgModeEnum.MODIFY.getChgMode());
                bill.set("bb_d_chgtype", ChgModeEnum.INVALID.getChgMode());
                // The utility calls come in a fixed order: entry-and-bill fields, then
                // setBillProperty, then setEntryFields, then the job entry rows.
                PerChgNewBillUtils.setEntryAndBillFields(bill);
                // 主单据其他特殊处理
                setBillProperty(bill);
                PerChgNewBillUtils.setEntryFields(bill);
                // 任职经历赋值这个是对id进行处理
                setBeforeDepEmpEntry(bill);
            });
            // 保存数据
            saveEntryFields(bills);

            // 新建一个person的参数
            List<PerChgBizInfoNew> perChgBizInfoNews = personParamsBuilder(bills);
            // 保存一下附属信息
            List<Long> failBill = buildAttachInfo(perChgBizInfoNews, bills);
            // 插入person
            failBill.addAll(savePersonInfo(perChgBizInfoNews, bills));

            // buildAttachInfo's list holds bills whose parameters failed to build. savePersonInfo
            // skips those same bills and adds only its own save failures.
            LOGGER.info("HPFSTemplatePropertyHandler.saveHPFSEffectMessage end");
            return failBill;
        } catch (Exception exception) {
            // Any exception, even one thrown after some persons were already saved, marks every
            // bill in the batch as failed and returns all their ids.
            LOGGER.error("HPFSTemplatePropertyHandler.saveHPFSEffectMessage error", exception);
            handleFailBill(Arrays.asList(bills));
            return Arrays.stream(bills).map(item -> item.getLong("id")).collect(Collectors.toList());
        }
    }

    /**
     * Copies the contract end date into the employment end date, and the after-change labour
     * status into the before-change status field.
     */
    private static void setBillProperty(DynamicObject dy) {
        dy.set("bb_e_enddate", dy.get("contractenddate"));
        dy.set("beforelaborrelstatus", dy.get("alaborrelstatus"));
    }

    /**
     * 任职经历赋值这个是对id进行处理
     */
    private static void setBeforeDepEmpEntry(DynamicObject mainBillDy) {
        LOGGER.info("HPFSTemplatePropertyHandler.setBeforeDepEmpEntry-start");
        // 职务信息与任职经历转换
        long employeeId = mainBillDy.getLong("employee.id");
        if (employeeId == 0) {
            LOGGER.info("HPFSTemplatePropertyHandler.setBeforeDepEmpEntry employeeId is null");
            return;
        }

        DynamicObjectCollection entryEntityDys = mainBillDy.getDynamicObjectCollection("entry_b_depemp");
        // Existing job entry rows are keyed by b_d_tid. Collectors.toMap throws
        // IllegalStateException if two rows share a tid.
        Map<Long, DynamicObject> entryMap =
            entryEntityDys.stream().collect(Collectors.toMap(item -> item.getLong("b_d_tid"), item -> item));

        QFilter employeeFilter = new QFilter("employee", "=", employeeId);
        // Reads the employee's current position-organisation relations through getEmployeeAttach,
        // which adds the status and current-version filters.
        DynamicObject[] empPosDys = getEmployeeAttach(employeeFilter, "hrpi_empposorgrel");
        Map<Long, DynamicObject> ermanfileMap = Maps.newHashMapWithExpectedSize(empPosDys.length);

        // Ermanfile data is loaded whenever there is a position relation. With none, the loop
        // below does not run.
        if (empPosDys.length > 0) {
            DynamicObject[] ermanfiles = getEmployeeAttach(employeeFilter, "hspm_ermanfile");
            // Ermanfile records are keyed by depemp.id so each position relation can find its
            // file. A repeated depemp.id makes toMap throw.
            ermanfileMap = Arrays.stream(ermanfiles).collect(Collectors.toMap(item -> item.getLong("depemp.id"), item -> item));
        }

        List<String> entryList = Collections.singletonList("entry_b_depemp");
        Map<String, List<String>> entryAndFieldMap = PerChgNewBillUtils.getEntryAndFieldMap(mainBillDy, entryList);
        // The field list for entry_b_depemp drives which values getDepEmpFieldAndValue copies from
        // each relation.
        List<String> fields = entryAndFieldMap.get("entry_b_depemp");

        // Each current relation is matched to an entry row whose b_d_tid equals its depemp.id;
        // unmatched relations get a new row. For example, rows with tids {10} and relations with
        // depemp {10, 20} update row 10 and add a row for 20. Rows with no matching relation are
        // left as they are.
        for (DynamicObject empPosDy : empPosDys) {
            Long depempId = empPosDy.getLong("depemp.id");

            DynamicObject ermanfileDy = ermanfileMap.get(depempId);
            DynamicObject depEmpEntryEntityDy = entryMap.get(depempId);
            if (depEmpEntryEntityDy == null) {
                depEmpEntryEntityDy = entryEntityDys.addNew();
            }
            // 给职务信息分录赋值
            Map<String, Object> dmpFieldAndValue = PerChgNewBillUtils.getDepEmpFieldAndValue(fields, empPosDy);
            // Writes every copied field onto the row before setBeforeDepEmpValue overrides the end
            // date, status and change type.
            dmpFieldAndValue.forEach(depEmpEntryEntityDy::set);
            // 对 人员组织关系 和 组织任职履历 赋值
            setBeforeDepEmpValue(depEmpEntryEntityDy, mainBillDy, ermanfileDy);
        }

        // 设置表头信息
        PerChgNewBillUtils.setMainBillTplField(mainBillDy, entryList, null);
        LOGGER.info("HPFSTemplatePropertyHandler.setBeforeDepEmpEntry-end");
    }

    /**
     * 对 人员组织关系 和 组织任职履历 赋值
     *
     * @param entry 职务信息分录
     * @param billDy 单据
     * @param ermanfileDy 人员组织关系 和 组织任职履历 信息
     */
    private static void setBeforeDepEmpValue(DynamicObject entry, DynamicObject billDy, DynamicObject ermanfileDy) {
        // Org, affiliate admin org and group are set only when an ermanfile matched. The end date,
        // the cleared post status and the INVALID change type are set on every row.
        if (ermanfileDy != null) {
            entry.set("b_d_org", ermanfileDy.get("org.id"));
            entry.set("b_d_affiliateadminorg", ermanfileDy.get("affiliateadminorg.id"));
            entry.set("b_d_empgroup", ermanfileDy.get("empgroup.id"));
        }
        entry.set("b_d_enddate", billDy.get("contractenddate"));
        entry.set("b_d_posstatus", null); // 在职状态
        entry.set("b_d_chgtype", ChgModeEnum.INVALID.getChgMode());
    }

    /**
     * Null or empty input does nothing. Otherwise each bill's synresult becomes No and all of them
     * are written in one update call.
     */
    private static void handleFailBill(List<DynamicObject> billList) {
        if (billList == null || billList.isEmpty()) {
            return;
        }
        billList.forEach(item -> item.set("synresult", YesNo.NO.getValue()));
        QuitApplyHelper.getInstance().update(billList.toArray(new DynamicObject[0]));
    }

    /**
     * Makes one parameter object per bill, carrying the bill id, number, source, action and
     * effective date. validParamsAndBuildParams then fills these same objects, including their
     * success flag and error message, which later steps read.
     */
    private static List<PerChgBizInfoNew> personParamsBuilder(DynamicObject[] bills) {
        PersonParamsBuilder builder = new PersonParamsBuilder();
        List<PerChgBizInfoNew> allPerList = new ArrayList<>();
        Arrays.stream(bills).forEach(bill -> {
            PerChgBizInfoNew perChgBizInfoNew = new PerChgBizInfoNew();
            perChgBizInfoNew.setBillId(bill.getLong("id"));
            perChgBizInfoNew.setBillNo(bill.getString("billno"));
            perChgBizInfoNew.setBillSource("htm_quitapplybasebill");
            perChgBizInfoNew.setChgActionId(bill.getLong("affaction.id"));
            perChgBizInfoNew.setEffectivedate(bill.getDate("quiteffectdate"));
            allPerList.add(perChgBizInfoNew);
        });
        builder.validParamsAndBuildParams(allPerList);
        return allPerList;
    }

    private static List<Long> savePersonInfo(List<PerChgBizInfoNew> perChgBizInfoNews, DynamicObject[] bills) {
        /** 保存失败的单据，需要通过数据状态取消锁定 start **/
        List<DynamicObject> failBillList = new ArrayList<>();
        List<Long> failBillIdList = new ArrayList<>();
        // Bills are looked up by id to collect failed bills. Two bills with the same id make toMap
        // throw.
        Map<Long, DynamicObject> billMap =
            Arrays.stream(bills).collect(Collectors.toMap(item -> item.getLong("id"), item -> item));
        /** end **/
        for (PerChgBizInfoNew perChgBizInfoNew : perChgBizInfoNews) {
            // Build failures were already marked and returned by buildAttachInfo, so they are only
            // logged here.
            if (!perChgBizInfoNew.isSuccess()) {
                LOGGER.error("perChgBizInfoNew error={}", perChgBizInfoNew.getErrMsg());
                continue;
            }

            // Appends the history records of both entity groups to the person parameters' data
            // list just before sending them.
            setPersonParams(perChgBizInfoNew, PAGE_ARRAY);
            setPersonParams(perChgBizInfoNew, PAGE_INVALID_ARRAY);

            Long billId = perChgBizInfoNew.getBillId();

            // The remote saveBatch is invoked once per bill, not once for the whole batch.
            Map<String, Object> result = (Map<String, Object>)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonGenericService",
                "saveBatch", new Object[] {perChgBizInfoNew.getPersonParams()});

            // Phone, email and head picture properties are masked before the result is logged.
            LOGGER.info("HPFSTemplatePropertyHandler.buildCustomPersonParams send saveBatch end,billId={},result={}", billId,
                LogPrivacyUtil.filterPrivacyProp(result, Lists.newArrayList("aphone", "aemail", "bphone", "bemail", "phone", "email", "headsculpture")));

            // 处理删除
            Map<String, Object> delPersonParams = perChgBizInfoNew.getDelPersonParams();
            // Deletions are sent right after saveBatch whether or not it succeeded. Their result
            // is only logged.
            if (delPersonParams != null && delPersonParams.size() > 0) {
                Object deleteBatchResult = HRMServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonGenericService", "deleteBatch",
                    new Object[] {delPersonParams});
                LOGGER.info("deleteBatchResult:{}", deleteBatchResult);
            }

            // A failed save records the bill for rollback and skips the charge-person step and the
            // success event.
            boolean success = (boolean)result.get("success");
            if (!success) {
                failBillList.add(billMap.get(billId));
                failBillIdList.add(billId);
                continue;
            }

            // 处理职务中的员工岗位关系中的负责人
            PersonParamsBuilder personParamsBuilder = new PersonParamsBuilder();
            // Runs only after a successful save, on the same parameter object that was sent.
            personParamsBuilder.setChargePersonByPerChgNew(perChgBizInfoNew);

            // 生效成功事件
            PER_SAVE_SUCCESS_SERVICE.doIfPerSaveSuccessOperate(perChgBizInfoNew, result);
        }

        // 员工信息生效失败，单据信息回退
        handleFailBill(failBillList);
        // Holds only bills whose remote save reported failure.
        return failBillIdList;
    }

    /**
     * Persists the bills with the fields set in saveHPFSEffectMessage before any person parameters
     * are built.
     */
    private static void saveEntryFields(DynamicObject[] dys) {
        QuitHandleRepository.getInstance().batchSave(dys);
    }

    /** 保存一下附属信息 **/
    private static List<Long> buildAttachInfo(List<PerChgBizInfoNew> perChgBizInfoNews, DynamicObject[] bills) {

        // Holds only the bills whose parameters built successfully, keyed by bill id. The later
        // steps read from it, so they never see a failed bill.
        Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap = Maps.newHashMapWithExpectedSize(perChgBizInfoNews.size()); // 构建人员参数成功的
        /** 保存失败的单据，需要通过数据状态取消锁定 start **/
        Map<Long, DynamicObject> billMap =
            Arrays.stream(bills).collect(Collectors.toMap(item -> item.getLong("id"), item -> item));
        List<DynamicObject> failBillList = new ArrayList<>();
        List<Long> failBillIdList = new ArrayList<>();
        /** end **/
        for (PerChgBizInfoNew perChgBizInfoNew : perChgBizInfoNews) {
            Long billId = perChgBizInfoNew.getBillId();
            if (!perChgBizInfoNew.isSuccess()) {
                LOGGER.error("HPFSTemplatePropertyHandler.buildAttachInfo BUILD PARAM FAIL,{}", perChgBizInfoNew.getErrMsg());
                failBillIdList.add(billId);
                failBillList.add(billMap.get(billId));
                continue;
            }
            perChgBizInfoNewMap.put(billId, perChgBizInfoNew);
        }

        // 员工信息生效失败，单据信息回退
        handleFailBill(failBillList);

        // When no bill's parameters built, attached records are not read and the extension point
        // is not called.
        if (!perChgBizInfoNewMap.isEmpty()) {
            // Only successful bills go to setCustomPersonParams. The extension plugin below still
            // receives the full bill array with the success map.
            setCustomPersonParams(Arrays.stream(bills).filter(bill -> perChgBizInfoNewMap.containsKey(bill.getLong("id")))
                .toArray(DynamicObject[]::new), perChgBizInfoNewMap);
            // 扩展点处理
            HRPluginProxy<IQuitChgExtendService> hrPluginProxy =
                HRPlugInProxyFactory.create(null, IQuitChgExtendService.class, "kd.sdk.hr.htm.perchg.IQuitChgExtendService", null);
            // The plugin may change the person parameters after the built-in entity records are
            // written. The lambda's null return is ignored.
            hrPluginProxy.callReplace(plugin -> {
                plugin.setCustomPersonParamsExtend(bills, perChgBizInfoNewMap);
                return null;
            });
            // Runs over the whole list, including objects whose build failed.
            HpfsSetSysAndEnddateUtils.setSysDateAndEnddate(perChgBizInfoNews);
        }
        return failBillIdList;
    }

    /**
     * For each named entity that has change records, adds one map holding a "hisDyns" collection
     * to the params' data list. For example, two hrpi_empjobrel records give one map whose
     * collection holds those two objects.
     */
    private static void setPersonParams(PerChgBizInfoNew perChgBizInfoNew, String[] entityNames) {
        List<Map<String, Object>> data = (List<Map<String, Object>>)perChgBizInfoNew.getPersonParams().get("data");
        Map<String, List<ChgRecordEntryDto>> entityRecordMap = perChgBizInfoNew.getEntityRecord();
        for (String entityName : entityNames) {
            List<ChgRecordEntryDto> chgRecordEntryList = entityRecordMap.get(entityName);
            if (chgRecordEntryList == null || chgRecordEntryList.isEmpty()) {
                continue;
            }
            // 构建数据
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(chgRecordEntryList.size());
            // The collection is typed with the cached entity type, so entityNames must come from
            // the two static arrays.
            MainEntityType dataEntityType = PAGE_MAP.get(entityName);
            DynamicObjectCollection dynamicObjects = new DynamicObjectCollection(dataEntityType, null);
            chgRecordEntryList.forEach(chgRecordEntry -> dynamicObjects.add(chgRecordEntry.getDataDy()));
            map.put("hisDyns", dynamicObjects);
            data.add(map);
        }
    }

    /**
     * 先构建出需要处理的实体
     * @param bills 离职单据
     * @param perChgBizInfoNewMap 单据id与人员变动参数的映射
     */
    private static void setCustomPersonParams(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        // Bills are keyed by employee id, so if two bills share an employee, the later bill's
        // record wins in the lookups below.
        int size = bills.length;
        List<Long> employeeIds = Lists.newArrayListWithCapacity(size);
        Map<Long, DynamicObject> billMap = Maps.newHashMapWithExpectedSize(size);
        for (DynamicObject bill : bills) {
            Long employeeId = bill.getLong("employee.id");
            employeeIds.add(employeeId);
            billMap.put(employeeId, bill);
        }
        QFilter filter = new QFilter("employee", "in", employeeIds);

        // 修改员工的关联实体
        for (String page : PAGE_ARRAY) {
            // Order matters here. Modified versions are recorded first, then invalidations, then
            // last work dates on records already in the entity map, then the ermanfile fields.
            updateEmployeeAttach(filter, page, billMap, perChgBizInfoNewMap);
        }
        // 失效员工关联实体
        expireCmpEmp(filter, billMap, perChgBizInfoNewMap);
        expireEmpposorgrel(bills, perChgBizInfoNewMap);
        // 设置最后工作日
        setLastWorkDay(bills, perChgBizInfoNewMap, "hrpi_empentrel");

        setErmanfileInfo(bills, perChgBizInfoNewMap);
    }

    /**
     * Sets the bill's last work date on every hrpi_emporgrelall record, then on every
     * hrpi_empposorgrel record. If the first list is missing or empty, the second is skipped for
     * that bill too.
     */
    private static void expireEmpposorgrel(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        for (DynamicObject bill : bills) {
            // Every bill here passed the success filter, so it always has a parameter object.
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            List<ChgRecordEntryDto> emporgrelAllList = perChgBizInfoNew.getEntityRecord().get("hrpi_emporgrelall");
            if (emporgrelAllList == null || emporgrelAllList.isEmpty()) {
                continue;
            }

            emporgrelAllList.forEach(item -> {
                DynamicObject dy = item.getDataDy();
                dy.set("lastworkdate", bill.get("lastworkdate"));
            });

            List<ChgRecordEntryDto> empposorgrelList = perChgBizInfoNew.getEntityRecord().get("hrpi_empposorgrel");
            if (empposorgrelList == null || empposorgrelList.isEmpty()) {
                continue;
            }

            empposorgrelList.forEach(item -> {
                DynamicObject dy = item.getDataDy();
                dy.set("lastworkdate", bill.get("lastworkdate"));
            });
        }
    }

    /**
     * Copies the bill's last work date onto every change record of the given entity. Bills with no
     * records for it are skipped.
     */
    private static void setLastWorkDay(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap, String page) {
        for (DynamicObject bill : bills) {
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            // 获取tab页面的dydata
            List<ChgRecordEntryDto> recordList = perChgBizInfoNew.getEntityRecord().get(page);

            if (recordList == null || recordList.isEmpty()) {
                continue;
            }

            recordList.forEach(item -> {
                DynamicObject dy = item.getDataDy();
                dy.set("lastworkdate", bill.get("lastworkdate"));
            });
        }
    }

    /**
     * Sets the last work date on every ermanfile change record. Only records whose file type id
     * equals 1050 also take the dependency type, dependency and group from the bill's after-change
     * fields.
     */
    private static void setErmanfileInfo(DynamicObject[] bills, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        for (DynamicObject bill : bills) {
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
            List<ChgRecordEntryDto> recordList = perChgBizInfoNew.getEntityRecord().get("hrpi_ermanfile");

            if (recordList == null || recordList.isEmpty()) {
                continue;
            }

            recordList.forEach(item -> {
                DynamicObject dy = item.getDataDy();
                dy.set("lastworkdate", bill.get("lastworkdate"));
                // 行政组织任职经历才赋值
                if (dy.getLong("filetype.id") == 1050) {
                    dy.set("dependencytype", bill.get("adependencytype"));
                    dy.set("dependency", bill.get("adependency"));
                    dy.set("empgroup", bill.get("aempgroup"));
                }
            });
        }
    }

    /**
     * Reads the current hrpi_cmpemp and hrpi_managingscope records of the filtered employees. Each
     * record that maps to a bill is recorded as an INVALID history version; records for other
     * employees are ignored.
     */
    private static void expireCmpEmp(QFilter filter, Map<Long, DynamicObject> billMap, Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        DynamicObject[] cmpEmpArray = getEmployeeAttach(filter, "hrpi_cmpemp");
        for (DynamicObject cmpEmp : cmpEmpArray) {
            Long employee = cmpEmp.getLong("employee.id");
            DynamicObject bill = billMap.get(employee);
            if (bill != null) {
                PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
                DynamicObject hisCmpEmp = createInvalidHisDy(perChgBizInfoNew, bill, cmpEmp, "hrpi_cmpemp");
                ChgRecordHelper.updIdsRecord("hrpi_cmpemp", cmpEmp, hisCmpEmp, perChgBizInfoNew, ChgModeEnum.INVALID.getChgMode());
            }
        }

        // 失效负责人
        DynamicObject[] managingScopeArray = getEmployeeAttach(filter, "hrpi_managingscope");
        for (DynamicObject managingScope : managingScopeArray) {
            Long employee = managingScope.getLong("employee.id");
            DynamicObject bill = billMap.get(employee);
            if (bill != null) {
                PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(bill.getLong("id"));
                DynamicObject hisManagingScope = createInvalidHisDy(perChgBizInfoNew, bill, managingScope, "hrpi_managingscope");
                ChgRecordHelper.updIdsRecord("hrpi_managingscope", managingScope, hisManagingScope, perChgBizInfoNew, ChgModeEnum.INVALID.getChgMode());
            }
        }
    }

    /**
     * Builds the history version of a current record and closes it. Its business status becomes
     * "2", while getEmployeeAttach reads only status "1". Its start and system end dates are the
     * quit effect date, and its end date is the contract end date.
     */
    private static DynamicObject createInvalidHisDy(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill, DynamicObject currentDy,
        String entityNumber) {
        DynamicObject newHisDy = ChgRecordHelper.getHisDyById(perChgBizInfoNew, currentDy, entityNumber);
        newHisDy.set("bsed", bill.get("quiteffectdate"));
        newHisDy.set("lastworkdate", bill.get("lastworkdate"));
        newHisDy.set("businessstatus", "2");
        newHisDy.set("sysenddate", bill.get("quiteffectdate"));
        newHisDy.set("enddate", bill.get("contractenddate"));
        return newHisDy;
    }

    private static void updateEmployeeAttach(QFilter filter, String page, Map<Long, DynamicObject> billMap,
        Map<Long, PerChgBizInfoNew> perChgBizInfoNewMap) {
        // The record is read from hrpi_empentrel, but its history version and change record are
        // built under the name hrpi_empnonentrel.
        String queryPage = "hrpi_empnonentrel".equals(page) ? "hrpi_empentrel" : page; // 模板中是员工非任职受雇信息，对应是员工任职受雇信息
        // Nothing is recorded when the employees have no current record of this entity.
        DynamicObject[] attachArray = getEmployeeAttach(filter, queryPage);
        int size = attachArray.length;
        if (size < 1) {
            return;
        }
        for (DynamicObject attachDy : attachArray) {
            Long employee = attachDy.getLong("employee.id");
            DynamicObject dy = billMap.get(employee);
            // filter的过滤，可能查出来的不是当前更新的数据
            if (dy != null) {
                PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNewMap.get(dy.getLong("id"));
                DynamicObject newHis = ChgRecordHelper.getHisDyById(perChgBizInfoNew, attachDy, page);
                // For hrpi_empnonentrel the history starts on the quit effect date with a cleared
                // boid and takes labour values from the bill. Other entities are only end-dated,
                // with sysenddate set when the entity has that property.
                if ("hrpi_empnonentrel".equals(page)) {
                    newHis.set("boid", null);
                    newHis.set("lastworkdate", dy.get("lastworkdate"));
                    newHis.set("enterprise", dy.get("employee.enterprise.id"));
                    newHis.set("affiliateadminorg", dy.get("aaffiliateadminorg.id"));
                    newHis.set("startdate", dy.get("quiteffectdate"));
                    newHis.set("laborrelstatus", dy.get("alaborrelstatus"));
                    newHis.set("laborreltype", dy.get("employee.laborreltype.id"));
                } else {
                    newHis.set("enddate", dy.get("contractenddate"));
                    if (newHis.containsProperty("sysenddate")) {
                        newHis.set("sysenddate", dy.get("quiteffectdate"));
                    }
                }
                // Each version is recorded with MODIFY, in contrast to the INVALID versions from
                // expireCmpEmp.
                ChgRecordHelper.updIdsRecord(page, attachDy, newHis, perChgBizInfoNewMap.get(dy.getLong("id")), ChgModeEnum.MODIFY.getChgMode());
            }
        }
    }

    /**
     * Asks the remote person service for every field of the entity. The caller's filter is
     * combined with the datastatus, businessstatus and iscurrentversion filters, each set to "1",
     * so only current, active versions come back.
     */
    private static DynamicObject[] getEmployeeAttach(QFilter qFilter, String entityName) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        Set<String> field = dataEntityType.getAllFields().keySet();
        QFilter commonFilter = new QFilter("datastatus", "=", "1").and(new QFilter("businessstatus", "=", "1"))
            .and(new QFilter("iscurrentversion", "=", "1"));
        DynamicObject[] dyArray = (DynamicObject[])HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonSyncService", "listFieldsFilterInfo",
            new Object[] {String.join(",", field), commonFilter.and(qFilter), entityName});
        LOGGER.info("HPFSTemplatePropertyHandler.getEmployeeAttach end,entityName:{},result:{}", entityName, dyArray);
        return dyArray;
    }
}
