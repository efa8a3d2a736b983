/*
 * Declares list-level handling of activities: batch validation for an operation key, building
 * export rows and the Excel header, and classifying operation keys. The Map<Integer, String>
 * returned inside multValidate's Tuple has the same type as initExportData's errorMap parameter.
 */
package kd.hr.htm.business.domain.service.activity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.htm.business.domain.service.ServiceFactory;

public interface IActivityHandleListService {

    /**
     * Resolved by ServiceFactory under the key IActivityHandleListService.
     */
    static IActivityHandleListService getInstance() {
        return ServiceFactory.getService(IActivityHandleListService.class);
    }

    Tuple<String, Map<Integer, String>> multValidate(DynamicObject[] dys, String opKey, String statusNumber);

    List<Map<String, Object>> initExportData(DynamicObject[] dys, Map<Integer, String> errorMap, String statusNumber);

    List<HRExportHeadObject> initCommitConfirmExcelHead(String opKey, String statusNumber, String statusName);


    boolean isTransfer(String key);

    boolean isReject(String opKey);
}
