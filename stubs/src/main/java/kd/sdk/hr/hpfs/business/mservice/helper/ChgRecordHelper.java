// Stand-in for the host platform: change records of the person-change (hpfs) service. The history
// version of a row is a copy of that row (the stored row with this id, else the given row's
// declared fields), to be changed and saved in its place; records are kept on the bill's
// PerChgBizInfoNew per entity.
package kd.sdk.hr.hpfs.business.mservice.helper;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

public class ChgRecordHelper {

    public static DynamicObject getHisDyById(PerChgBizInfoNew perChgBizInfoNew, DynamicObject current, String entityNumber) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObject his = helper.queryOne("", current.getPkValue());
        if (his == null) {
            his = helper.generateEmptyDynamicObject();
            for (String field : his.getDataEntityType().getProperties().keySet()) {
                his.set(field, current.get(field));
            }
            his.set("id", current.getPkValue());
        }
        return his;
    }

    public static void updIdsRecord(String entityNumber, DynamicObject current, DynamicObject newHis,
                                    PerChgBizInfoNew perChgBizInfoNew, String chgMode) {
        perChgBizInfoNew.getEntityRecord().computeIfAbsent(entityNumber, k -> new ArrayList<>())
                .add(new ChgRecordEntryDto(chgMode, newHis));
    }
}
