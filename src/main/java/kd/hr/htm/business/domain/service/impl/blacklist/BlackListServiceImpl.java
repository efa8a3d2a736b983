/*
 * Wraps the remote blacklist service of the hrpi application. Each operation (query by field,
 * batch edit, batch add, delete) is reached through HRMServiceHelper.invokeHRMPService, with the
 * service and method names held as constants. The wrappers handle failure differently: the
 * existence check throws KDBizException; the query, add and delete calls log and return an empty
 * list or FALSE; and the batch edit lets call exceptions propagate. buildBlackListParamMap
 * prepares entries of the kind batchAddBlackList takes, combining quit file records with employee
 * details fetched through IHtmToHrcsAppService.
 */
package kd.hr.htm.business.domain.service.impl.blacklist;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.LogPrivacyUtil;
import kd.hr.htm.business.application.IHtmToHrcsAppService;
import kd.hr.htm.business.domain.repository.QuitFileInfoHelper;
import kd.hr.htm.business.domain.service.blacklist.IBlackListService;
import kd.hr.htm.common.enums.BlackListEnum;

/**
 * @description 离职支持黑名单:黑名单服务实现类
 */
public class BlackListServiceImpl implements IBlackListService {

    private static final Log LOGGER = LogFactory.getLog(BlackListServiceImpl.class);

    /**
     * Service and method names passed to invokeHRMPService. SUCCESS_CODE is the code value
     * batchAddBlackList treats as success, while the other calls check the success flag instead.
     */
    private static final String IHRPI_BLACKLIST_SERVICE = "IHRPIBlackListService";
    private static final String QUERY_BLACKLIST_BYFIELDID = "queryBlackListByFieldId";
    private static final String EDIT_BLACKLIST_BATCH = "editBlackListBatch";
    private static final String NEW_BLACKLIST_BATCH = "newBlackListBatch";
    private static final String DELETE_BLACKLIST = "deleteBlackList";
    private static final String SUCCESS_CODE = "300";

    /**
     * Keys read from the remote result map, plus the idtype key written into query maps.
     */
    private static final String SUCCESS = "success";
    private static final String DATA = "data";
    private static final String ID_TYPE = "idtype";

    /**
     * 查询黑名单中是否存在
     * @param map 查询参数，如id和idtype
     * @return true:存在；false：不存在
     */
    @Override
    public Boolean isExistBlackList(Map<String, Object> map) {
        try {
            LOGGER.info("invoke isExistBlackList map:{}", map);
            Map<String, Object> result = (Map)HRMServiceHelper.invokeHRMPService(
                "hrpi", IHRPI_BLACKLIST_SERVICE,
                QUERY_BLACKLIST_BYFIELDID, new Object[]{map});
            // An empty result raises KDBizException inside the try. The catch below logs it and
            // throws a new exception with the same message, so callers see one error type for both
            // empty results and call failures.
            if (HRObjectUtils.isEmpty(result)) {
                throw new KDBizException(ResManager.loadKDString("调用“黑名单查询接口”有误，请联系管理员。", "BlackListServiceImpl_0", "hr-htm-business", new Object[0]));
            }
            // Only a success flag of exactly TRUE counts, and then existence means a non-empty
            // data collection. A result with any other flag falls through to false.
            if (!HRObjectUtils.isEmpty(result.get(SUCCESS)) && Boolean.TRUE.equals(result.get(SUCCESS))) {
                return HRCollUtil.isNotEmpty((Collection)result.get(DATA));
            }
        } catch (Exception ex) {
            LOGGER.error("invoke isExistBlackList error", ex);
            throw new KDBizException(ResManager.loadKDString("调用“黑名单查询接口”有误，请联系管理员。","BlackListServiceImpl_0", "hr-htm-business", new Object[0]));
        }
        return false;

    }

    @Override
    public Boolean isExistBlackList(Long employeeId) {
        // Checks by employee: the map carries the id with idtype set to employee.
        Map<String, Object> map = new HashMap(2);
        map.put("id", employeeId);
        map.put(ID_TYPE, "employee");

        return isExistBlackList(map);
    }

    @Override
    public List<Map<String, Object>> queryBlackListByFieldId(Map<String, Object> map) {
        try {
            LOGGER.info("invoke queryBlackListByFieldId map:{}", map);
            Map<String, Object> result = (Map)HRMServiceHelper.invokeHRMPService(
                "hrpi", IHRPI_BLACKLIST_SERVICE,
                QUERY_BLACKLIST_BYFIELDID, new Object[]{map});
            // Failure means only an explicit FALSE. A result without a success key passes, and its
            // data value is returned as is, possibly null. Exceptions are logged and become an
            // empty list, so callers cannot tell an error from no match.
            if (HRMapUtils.isEmpty(result) || Boolean.FALSE.equals(result.get(SUCCESS))) {
                return Collections.emptyList();
            }
            return (List)result.get(DATA);
        } catch (Exception ex) {
            LOGGER.error("invoke queryBlackListByFieldId error",ex);
            return Collections.emptyList();
        }
    }

    /**
     * 批量更新黑名单
     * @param paramList 请求入参
     * @return 结果，true：成功；false：失败
     */
    @Override
    public Boolean editBlackListBatch(List<Map<String, Object>> paramList) {
        // Null or empty input is rejected before any remote call.
        if(HRCollUtil.isEmpty(paramList)) {
            throw new KDBizException("paramList is empty!");
        }
        LOGGER.info("###ModifyHandlePlugin.updateBlackList. invoke  editBlackListBatch params:{}", JSON.toJSONString(paramList));
        // This call is outside any try, so exceptions from the remote call reach the caller.
        // Otherwise the result counts as success unless it is empty or its success flag is exactly
        // FALSE.
        Map<String, Object> result = (Map)HRMServiceHelper.invokeHRMPService(
            "hrpi", IHRPI_BLACKLIST_SERVICE,
            EDIT_BLACKLIST_BATCH, new Object[]{paramList});
        return !HRMapUtils.isEmpty(result) && !Boolean.FALSE.equals(result.get(SUCCESS));
    }

    @Override
    public String getBlackListNumber(Map<String, Object> map) {
        // Returns the number of the first match only. An empty string comes back both when nothing
        // matches and when the query fails, because queryBlackListByFieldId hides errors.
        List<Map<String, Object>> blackList = queryBlackListByFieldId(map);
        if (HRCollUtil.isNotEmpty(blackList)) {
            return (String)blackList.get(0).get("number");
        }
        return "";
    }

    @Override
    public Boolean batchAddBlackList(List<Map<String, Object>> list) {
        try {
            // Only the first entry is logged, with contact fields and headsculpture filtered out.
            // An empty list makes list.get(0) throw before the remote call, and the catch turns
            // that into FALSE.
            LOGGER.info("batchAddBlackList.param={}", LogPrivacyUtil.filterPrivacyProp(list.get(0), Lists.newArrayList(new String[]{"aphone", "aemail", "bphone", "bemail", "phone", "email", "headsculpture"})));
            Map<String, Object> result = (Map)HRMServiceHelper.invokeHRMPService(
                "hrpi", IHRPI_BLACKLIST_SERVICE,
                NEW_BLACKLIST_BATCH, new Object[]{list});
            LOGGER.info("batchAddBlackList.result={}",  LogPrivacyUtil.filterPrivacyProp(result, Lists.newArrayList(new String[]{"aphone", "aemail", "bphone", "bemail", "phone", "email", "headsculpture"})));
            if (result == null) {
                LOGGER.error("invoke newBlackListBatch return null");
                return Boolean.FALSE;
            }
            // Success is judged by a code equal to SUCCESS_CODE, not by the success flag. A code
            // that is not a String throws ClassCastException, which ends as FALSE through the
            // catch.
            if (result.get("code") != null && HRStringUtils.equals((String)result.get("code"), SUCCESS_CODE)) {
                return Boolean.TRUE;
            }
        } catch (Exception ex) {
            LOGGER.error("invoke newBlackListBatch error", ex);
            return Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    @Override
    public Boolean deleteBlackList(Map<String, Object> paramMap) {
        try {
            LOGGER.info("invoke deleteBlackList paramMap:{}", paramMap);
            Map<String, Object> result = (Map)HRMServiceHelper.invokeHRMPService(
                "hrpi", IHRPI_BLACKLIST_SERVICE,
                DELETE_BLACKLIST, new Object[]{paramMap});
            LOGGER.info("invoke deleteBlackList return:{}", result);
            if (result == null) {
                LOGGER.error("invoke deleteBlackList return null");
                return Boolean.FALSE;
            }
            // Only a success flag of exactly TRUE counts. A missing flag, a false flag or any
            // exception yields FALSE.
            if (Boolean.TRUE.equals(result.get(SUCCESS))) {
                return Boolean.TRUE;
            }
        } catch (Exception ex) {
            LOGGER.error("invoke deleteBlackList error", ex);
            return Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    @Override
    public List<Map<String,Object>> buildBlackListParamMap(List<Long> quitFileInfoIds, String toreason, String toblacklistreasondes) {
        // An empty id list returns an empty list without querying.
        if (HRCollUtil.isEmpty(quitFileInfoIds)) {
            LOGGER.info("BlackListServiceImpl.buildBlackListParamMap.quitFileInfoIds.is.empty");
            return Collections.emptyList();
        }
        QFilter idFilter = new QFilter("id", "in", quitFileInfoIds);
        String selectProperties = "contractenddate,lastworkdate,quittype,quitreason,whereabouts,quitreasondetail," +
            "aphone,aemail,employee,quitapply.billno";
        DynamicObject[] quitFileInfoList = QuitFileInfoHelper.getInstance().query(selectProperties, idFilter.toArray());

        // Employee ids are turned into strings because employeeInfoMaps is keyed by the string
        // form of the id. The loop below uses String.valueOf for the same lookup.
        List<String> employeeIdList = Arrays.stream(quitFileInfoList).map(i -> i.getDynamicObject("employee").getLong("id") + "").collect(Collectors.toList());
        IHtmToHrcsAppService htmToHrcsAppService = IHtmToHrcsAppService.getInstance();
        Map<String, Map<String, Object>> employeeInfoMaps = htmToHrcsAppService.queryEmployeeInfoID(employeeIdList);
        // If the employee lookup returns nothing, the whole method returns an empty list.
        if (HRMapUtils.isEmpty(employeeInfoMaps)) {
            return Collections.emptyList();
        }

        // One parameter map per loaded quit record; the list capacity is sized from the requested
        // ids.
        List<Map<String, Object>> blackListParamMapList = new ArrayList<>(quitFileInfoIds.size());
        for (DynamicObject quitFileInfo : quitFileInfoList) {
            Long employeeId = quitFileInfo.getDynamicObject("employee").getLong("id");

            Map<String, Object> map = new HashMap(32);
            // Each record's employee must be present in employeeInfoMaps with non-empty
            // hrpi_percre and hrpi_pernontsprop lists, because their first entries are read
            // directly.
            Map<String, Object> employeeInfoMap =  employeeInfoMaps.get(String.valueOf(employeeId));
            Map<String, Object> percreInfo = ((List<Map<String, Object>>)employeeInfoMap.get("hrpi_percre")).get(0);
            Map<String, Object> pernontsProp = ((List<Map<String, Object>>)employeeInfoMap.get("hrpi_pernontsprop")).get(0);

            map.put("id", quitFileInfo.getPkValue().toString());
            map.put("maincardtype", percreInfo.get("credentialstype_name"));
            // The name comes from pernontsProp and falls back to percardname from the credential
            // data when it is empty.
            map.put("name", HRObjectUtils.isEmpty(pernontsProp.get("name")) ? percreInfo.get("percardname") : pernontsProp.get("name"));
            map.put("maincardnumber", percreInfo.get("number"));
            map.put("phone", quitFileInfo.get("aphone"));
            map.put("email", quitFileInfo.get("aemail"));
            map.put("employee", employeeId);
            map.put("toreason", toreason);
            map.put("reasondetail", toblacklistreasondes);
            map.put("issysperson", BlackListEnum.INSYSTEM.getValue());
            map.put("datasource", BlackListEnum.RESIGNATION_EFFECTIVE.getValue());
            map.put("quitreason", quitFileInfo.get("quitreason.id"));
            map.put("quittype", quitFileInfo.get("quittype.id"));
            // quitdate takes the quit record's contractenddate, not lastworkdate.
            map.put("quitdate", quitFileInfo.get("contractenddate"));
            map.put("creator", RequestContext.get().getCurrUserId());
            // Without a linked quit apply, the org, employment type, position and job fields get
            // an empty name and 0 ids. Otherwise they come from the apply's affiliated admin org
            // and its history references.
            DynamicObject quitApply = quitFileInfo.getDynamicObject("quitapply");
            if (HRObjectUtils.isEmpty(quitApply)) {
                map.put("adminororg", "");
                map.put("emptype", 0L);
                map.put("adminorg", 0L);
                map.put("position", 0L);
                map.put("job", 0L);
                blackListParamMapList.add(map);
            } else {
                DynamicObject aAffiliateAdminOrg = quitApply.getDynamicObject("aaffiliateadminorg");
                map.put("adminororg", aAffiliateAdminOrg.getString("name"));
                map.put("emptype", quitApply.getLong("laborreltype.id"));
                map.put("adminorg", quitApply.getLong("dephis.id"));
                map.put("position", quitApply.getLong("poshis.id"));
                map.put("job", quitApply.getLong("jobhis.id"));
                blackListParamMapList.add(map);
            }
        }
        return blackListParamMapList;
    }

}
