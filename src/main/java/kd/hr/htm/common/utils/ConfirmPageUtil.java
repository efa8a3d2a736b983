package kd.hr.htm.common.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

/**
 * Show parameters of the batch operation confirm form (htm_batchopconfirm). On confirm the form
 * returns a map whose "isconfirm" is true.
 */
public final class ConfirmPageUtil {

    private ConfirmPageUtil() {
    }

    /**
     * A modal confirm form showing "allNumLbl fitNum fitLbl noFitNum noFitLbl" and finalLbl. It
     * offers the rows that do not fit as an export named excelName; exportDataList and
     * headDataList go in as JSON.
     */
    public static FormShowParameter getBatchConfirmPage(String allNumLbl, Integer fitNum, String fitLbl, Integer noFitNum,
            String noFitLbl, String finalLbl, String excelName, List<Map<String, Object>> exportDataList,
            List<HRExportHeadObject> headDataList) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("htm_batchopconfirm");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<>(16);
        params.put("allNumLbl", allNumLbl);
        params.put("fitNum", fitNum);
        params.put("fitLbl", fitLbl);
        params.put("noFitNum", noFitNum);
        params.put("noFitLbl", noFitLbl);
        params.put("finalLbl", finalLbl);
        params.put("excelName", excelName);
        params.put("exportDataList", ObjectUtils.toJSONString(exportDataList));
        params.put("headDataList", ObjectUtils.toJSONString(headDataList));
        parameter.setCustomParams(params);
        return parameter;
    }
}
