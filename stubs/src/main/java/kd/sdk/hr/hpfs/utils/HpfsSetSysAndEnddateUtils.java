// Stand-in for the host platform: closes the changed rows of a person change on its effective
// date: a row that declares sysenddate/enddate and leaves it empty gets the effective date as
// system end date and the day before as end date.
package kd.sdk.hr.hpfs.utils;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;

public class HpfsSetSysAndEnddateUtils {

    public static void setSysDateAndEnddate(List<PerChgBizInfoNew> perChgBizInfoNews) {
        for (PerChgBizInfoNew info : perChgBizInfoNews) {
            Date effectiveDate = info.getEffectivedate();
            info.getEntityRecord().values().forEach(records -> records.forEach(record -> {
                DynamicObject row = record.getDataDy();
                setIfEmpty(row, "sysenddate", effectiveDate);
                setIfEmpty(row, "enddate", HRDateTimeUtils.addDay(effectiveDate, -1L));
            }));
        }
    }

    private static void setIfEmpty(DynamicObject row, String field, Date value) {
        if (row.containsProperty(field) && row.get(field) == null) {
            row.set(field, value);
        }
    }
}
