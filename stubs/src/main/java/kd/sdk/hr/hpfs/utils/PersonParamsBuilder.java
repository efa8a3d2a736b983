// Stand-in for the host platform: builds the person parameters of a person change. For each bill
// it records a new version of the employee's current rows of the base entities (read from the
// hrpi service IHRPIPersonSyncService.listFieldsFilterInfo, as the module reads them) and puts
// them in the person parameters as {"data": [{"hisDyns": rows of one entity}, ...]}; a bill
// without an employee is flagged as failed.
package kd.sdk.hr.hpfs.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hpfs.business.mservice.helper.ChgRecordHelper;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

public class PersonParamsBuilder {

    private static final String[] BASE_ENTITIES = {"hrpi_emporgrelall", "hrpi_empposorgrel", "hrpi_empentrel", "hrpi_ermanfile"};

    public void validParamsAndBuildParams(List<PerChgBizInfoNew> perChgBizInfoNews) {
        for (PerChgBizInfoNew info : perChgBizInfoNews) {
            DynamicObject bill = new HRBaseServiceHelper(info.getBillSource()).queryOne("employee", info.getBillId());
            long employeeId = bill == null ? 0L : bill.getLong("employee.id");
            if (employeeId == 0L) {
                info.setSuccess(false);
                info.setErrMsg("bill " + info.getBillId() + " has no employee");
                continue;
            }
            List<Map<String, Object>> data = new ArrayList<>();
            for (String entity : BASE_ENTITIES) {
                for (DynamicObject current : currentRows(entity, employeeId)) {
                    ChgRecordHelper.updIdsRecord(entity, current, ChgRecordHelper.getHisDyById(info, current, entity), info,
                            ChgModeEnum.MODIFY.getChgMode());
                }
                List<ChgRecordEntryDto> records = info.getEntityRecord().get(entity);
                if (records != null) {
                    DynamicObjectCollection hisDyns = new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType(entity), null);
                    records.forEach(record -> hisDyns.add(record.getDataDy()));
                    data.add(Map.of("hisDyns", hisDyns));
                }
            }
            info.getPersonParams().put("data", data);
            info.setSuccess(true);
        }
    }

    /** Moving the person's charge (manager) roles is the person-change service's own work; the stand-in has none to move. */
    public void setChargePersonByPerChgNew(PerChgBizInfoNew perChgBizInfoNew) {
    }

    private static DynamicObject[] currentRows(String entity, long employeeId) {
        QFilter filter = new QFilter("datastatus", "=", "1").and(new QFilter("businessstatus", "=", "1"))
                .and(new QFilter("iscurrentversion", "=", "1")).and(new QFilter("employee", "=", employeeId));
        String fields = String.join(",", MetadataServiceHelper.getDataEntityType(entity).getAllFields().keySet());
        Object rows = HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonSyncService", "listFieldsFilterInfo",
                new Object[]{fields, filter, entity});
        return rows == null ? new DynamicObject[0] : (DynamicObject[]) rows;
    }
}
