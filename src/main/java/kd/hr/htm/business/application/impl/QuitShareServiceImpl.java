/*
 * Builds response maps for front-end callers of the quit workflow: the button list for a
 * cooperation or interview activity, the checks run before issuing a quit certificate, and the
 * modal show parameter for the certificate page. Two map shapes are used. The button methods
 * return "success", "message" and "data", while the certificate methods go through
 * setErrorResult/setSuccessResult, which fill "success", "msg", "showtype" and
 * "formshowparameter". Blocking checks use show type 15, a repeat-issuance prompt uses 13, a
 * passed check uses 14 and the certificate page uses 20.
 */
package kd.hr.htm.business.application.impl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.htm.business.application.IQuitShareService;
import kd.hr.htm.business.domain.repository.CertifyLogRepository;
import kd.hr.htm.business.domain.repository.CertifyRepository;
import kd.hr.htm.business.domain.repository.CommonRepository;
import kd.hr.htm.common.bean.dto.ButtonDto;
import kd.hr.htm.common.enums.QuitCertificationStatusEnum;

public class QuitShareServiceImpl implements IQuitShareService {
    /**
     * Keys of the map built by setErrorResult and setSuccessResult.
     */
    private static final String SUCCESS = "success";
    private static final String ERRMSG = "msg";
    private static final String SHOW_TYPE = "showtype";
    private static final String FORM_SHOWPARAMETER = "formshowparameter";

    /**
     * Show-type codes written into the "showtype" entry of the result map.
     */
    public static final String	SHOWTYPE_12 = "12";
    public static final String	SHOWTYPE_13 = "13";
    public static final String	SHOWTYPE_14 = "14";
    public static final String	SHOWTYPE_15 = "15";
    public static final String	SHOWTYPE_16 = "16";
    public static final String	SHOWTYPE_20 = "20";

    private static final Log LOGGER = LogFactory.getLog(QuitShareServiceImpl.class);
    /**
     * 通过活动id查询按钮定义
     * @param params {activityId：活动ID，activityNumber：活动表单标识}
     * @return map
     */
    @Override
    public Map<String, Object> getButtonViewByActivityId(Map<String, Object> params) {
        LOGGER.info("QuitShareServiceImpl.getButtonViewByActivityId params:{}",params);
        Map<String, Object> responseMap = new HashMap<>(16);
        // The cast requires activityId to be stored as a Long; an Integer or String under this key
        // makes the cast throw ClassCastException.
        Long activityId = (Long) params.get("activityId");
        String activityNumber = (String) params.get("activityNumber");
        if (!HRObjectUtils.isEmpty(activityId) && !HRObjectUtils.isEmpty(activityNumber)) {
            // Reads the activity form's metadata by number, because the parent form's number
            // decides which status field the activity record carries.
            DynamicObject dynamicObject = CommonRepository.queryDynamicObjectByNumber("bos_formmeta", "number,parentid.number",
                    activityNumber);
            String parentEntityNumber = dynamicObject.getString("parentid.number");
            String status;
            // For example, a form whose parent is "htm_interviewhandle" maps to "interviewstatus";
            // any parent outside the five listed numbers ends with success false and no lookup of
            // the activity itself.
            if(parentEntityNumber.equals("htm_coopbase") || parentEntityNumber.equals("htm_coopcommon")){
                status = "coopstatus";
            }else if(parentEntityNumber.equals("htm_interviewbase") || parentEntityNumber.equals("htm_interviewhandle")
                    || parentEntityNumber.equals("htm_interviewmanage")){
                status = "interviewstatus";
            }else{
                responseMap.put("success", false);
                responseMap.put("message", "activityNumber is error");
                return responseMap;
            }
            return getButtonViewCollect(activityId, activityNumber, status);

        } else {
            responseMap.put("success", false);
            responseMap.put("message", "activityId || activityNumber is null");
        }
        return responseMap;
    }

    /**
     * Returns show type 15 with success false when the list is empty, holds two or more ids, or
     * the certificate is not found. It returns show type 13, also with success false, when the
     * certificate is already finished and a previous issuance log exists. Every other case returns
     * success with show type 14.
     */
    @Override
    public Map<String, Object> preValidateCertify(List<Long> billIds) {
        //步骤1：校验数据是否选择
        if (HRCollUtil.isEmpty(billIds)) {
            return setErrorResult(ResManager.loadKDString("请选择要执行的数据", "QuitShareServiceImpl_3", "hr-htm-business",
                    new Object[] {}), SHOWTYPE_15);
        }
        //步骤2：限制默认只能开一条离职证明
        if (billIds.size() >= 2) {
            return setErrorResult(ResManager.loadKDString("一次只能操作一条数据", "QuitShareServiceImpl_4", "hr-htm-business",
                    new Object[] {}), SHOWTYPE_15);
        }
        //步骤3：校验本次开证是否重复
        Long certifyPkId = billIds.get(0);
        // Only quitapply.certificationstatus is read from this record; the null check below turns
        // a missing id into an error result.
        DynamicObject certify = CertifyRepository.getInstance().queryOne(
                "id," + "quitapply.certissuestatus,quitapply.quitstatus,issuancetimes, quitapply.certificationstatus", certifyPkId);
        if (certify == null) {
            return setErrorResult(ResManager.loadKDString("离职证明不存在", "QuitShareServiceImpl_5", "hr-htm-business",
                    new Object[] {}), SHOWTYPE_15);
        }
        //步骤4：判断证明开证状态
        String certificationstatus = certify.getString("quitapply.certificationstatus");
        // Only the FINISHED status leads to the log lookup; any other status, including a null
        // one, falls through to the passing result.
        if (QuitCertificationStatusEnum.FINISHED.getStatus().equals(certificationstatus)) {
            // A null map here means no earlier issuance was found, so the method falls through to
            // the passing result.
            HashMap<String, String> lastoptMap =
                    CertifyLogRepository.getInstance().getLastPrintDateAndPerson(HRJSONUtils.getLongValOfCustomParam(certifyPkId));
            HashMap<String, String> optMap = new HashMap<>();
            // Maps the log's issuancetype "0" or "1" to print or send wording; any other type
            // fills the third placeholder with "null".
            optMap.put("0",
                    ResManager.loadKDString("打印纸质离职证明。", "QuitCertifyServiceImpl_8", "hr-htm-business", new Object[] {}));
            optMap.put("1",
                    ResManager.loadKDString("发送离职证明", "QuitCertifyServiceImpl_9", "hr-htm-business", new Object[] {}));
            if (Objects.nonNull(lastoptMap)) {
                // {0} is the operator's name, {1} the log creation time and {2} the operation
                // wording, so the caller can ask the user to confirm issuing the certificate
                // again.
                return setErrorResult(MessageFormat.format(
                        ResManager.loadKDString("“{0}”已于“{1}”操作“{2}”，确定要再次开具离职证明吗？",
                        "QuitCertifyServiceImpl_10", "hr-htm-business", new Object[] {}),
                        lastoptMap.get("personname"), lastoptMap.get("logcreatetime"), optMap.get(lastoptMap.get("issuancetype"))), SHOWTYPE_13);
            }
        }
        //步骤5：校验通过
        return setSuccessResult(null, SHOWTYPE_14, "validate pass");
    }

    /**
     * The returned page depends only on billId, which is used as the certificate's primary key.
     */
    @Override
    public Map<String, Object> getShowParameterForCertify(String entityNumber, String opKey, Long billId, Map<String, Object> params) {
        return this.showHtmCertifymangePage(billId);
    }

    /**
     * 开具离职证明界面
     *
     * @param certifyPkId
     * @return
     */
    private Map<String, Object> showHtmCertifymangePage(Long certifyPkId) {
        // Opens the "htm_certifymange" form as a modal in edit status on the given record, with
        // the custom parameter isEditPage set to "1". The form is returned with show type 20 and
        // an empty message.
        BaseShowParameter showParameter = new BaseShowParameter();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("isEditPage", "1");
        showParameter.setCustomParams(map);
        showParameter.setCaption(ResManager.loadKDString("开具离职证明", "QuitCertifyServiceImpl_7", "hr-htm-business", new Object[] {}));
        showParameter.setFormId("htm_certifymange");
        showParameter.setPkId(certifyPkId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        return setSuccessResult(showParameter, QuitShareServiceImpl.SHOWTYPE_20, "");
    }

    /**
     * 根据活动id获得操作按钮集合
     * @param activityId
     * @param actEntityNumber
     * @return
     */
    private Map<String, Object> getButtonViewCollect(long activityId, String actEntityNumber, String activityStatus) {
        Map<String, Object> responseMap = new HashMap<>(16);
        // An empty field list makes CommonRepository load the full record, so both the status
        // field and activityins.bindbizkey can be read below.
        DynamicObject actDy = CommonRepository.queryDynamicObjectByPk(actEntityNumber, "", activityId);
        if (HRObjectUtils.isEmpty(actDy)) {
            responseMap.put("success", false);
            responseMap.put("message", "not find anyone record by activityId");
            return responseMap;
        }

        String status = actDy.getString(activityStatus);
        List<ButtonDto> buttons = new ArrayList<>();

        // Status "0" adds a submit button ahead of the close button. "1", "2" and any other value
        // add nothing, so status "2", for example, yields only [bar_close].
        switch (status){
            case "0":
                buttons.add(new ButtonDto("bar_submit", "donothing_submit", ResManager.loadKDString("提交",
                        "QuitShareServiceImpl_0", "hr-htm-business",
                        new Object[] {})));
                break;
            case "1":
            case "2":
                break;
        }

        // The close button is always appended, so the list is never empty and close comes last.
        buttons.add(new ButtonDto("bar_close", "close",ResManager.loadKDString("退出",
                "QuitShareServiceImpl_1", "hr-htm-business", new Object[] {})));

        // 返回数据给前端
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("activityId", activityId);
        dataMap.put("buttons", buttons);
        // Tells the front end which form to show, taken from the activity instance's bound
        // business key.
        dataMap.put("showform", actDy.getString("activityins.bindbizkey"));
        responseMap.put("success", true);
        responseMap.put("data", dataMap);
        return responseMap;
    }

    /**
     * Unlike setSuccessResult, this puts the "formshowparameter" key explicitly with null, so
     * containsKey differs between the two shapes even though get returns null in both.
     */
    public static Map<String, Object> setErrorResult(Object errmsg, String showType){
        Map<String, Object> resultMap =  new HashMap<>(4);
        resultMap.put(SUCCESS, false);
        resultMap.put(ERRMSG, errmsg);
        resultMap.put(SHOW_TYPE, showType);
        resultMap.put(FORM_SHOWPARAMETER, null);
        return resultMap;
    }

    public static Map<String, Object> setSuccessResult(FormShowParameter formShowParameter,String showtype,String msg){
        Map<String, Object> resultMap =  new HashMap<>(4);
        resultMap.put(SUCCESS, true);
        resultMap.put(ERRMSG, msg);
        resultMap.put(SHOW_TYPE, showtype);
        if(formShowParameter != null){
            resultMap.put(FORM_SHOWPARAMETER, formShowParameter);
        }
        return resultMap;
    }
}
