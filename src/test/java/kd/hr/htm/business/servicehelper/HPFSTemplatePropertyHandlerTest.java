/*
 * Checks the effect of a quit with the new hpfs template switched on. newTemplate registers the
 * example answers, turns on htm_quit_hpfs_new and captures each saveBatch argument into saved.
 * hrpi seeds current person-data rows for employee 201. handedOver flattens the first captured
 * batch into entity → changed date and status fields. One test runs the scheduled effect over a
 * confirmed bill. The other calls saveHPFSEffectMessage directly to show that a failing bill is
 * returned and marked while the rest still go through.
 */
package kd.hr.htm.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.business.domain.service.resignation.IEffectQuitService;
import kd.hr.htm.example.QuitExample;

class HPFSTemplatePropertyHandlerTest extends HostTestSupport {

    /**
     * Every saveBatch argument in call order; handedOver reads only the first.
     */
    private final List<Map<String, Object>> saved = new ArrayList<>();

    /** The example's answers, the new template switched on, and hrpi keeping the person data it is given. */
    private void newTemplate() {
        QuitExample.registerAnswers();
        // Only that parameter key answers "true"; every other key gets null.
        HRMServiceHelper.register("hpfs", "IHPFSDevParamConfigService", "queryBusinessValueByBusinessKey",
                a -> "htm_quit_hpfs_new".equals(a[0]) ? "true" : null);
        HRMServiceHelper.register("hrpi", "IHRPIPersonGenericService", "saveBatch", a -> {
            saved.add((Map<String, Object>) a[0]);
            return Map.of("success", true);
        });
    }

    /** A current row of the employee's person data. */
    private static void hrpi(String entity, long id, Object... fields) {
        DynamicObject row = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        row.set("id", id);
        row.set("employee", 201L);
        row.set("datastatus", "1");
        row.set("businessstatus", "1");
        row.set("iscurrentversion", true);
        // Fields arrive as alternating name/value pairs, for example ("depemp", 301L, "position",
        // 901L).
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        new HRBaseServiceHelper(entity).saveOne(row);
    }

    /** The rows handed to hrpi, by entity: "field=value" of their changed fields. */
    private Map<String, String> handedOver() {
        Map<String, String> rows = new TreeMap<>();
        for (Map<String, Object> part : (List<Map<String, Object>>) saved.get(0).get("data")) {
            for (DynamicObject row : (DynamicObjectCollection) part.get("hisDyns")) {
                String text = "";
                // Fields are read in a fixed order, nulls skipped and dates formatted, giving text
                // like "businessstatus=2 enddate=… sysenddate=…". The TreeMap sorts by entity
                // name, and a second row of the same entity would overwrite the first.
                for (String field : new String[]{"businessstatus", "enddate", "sysenddate", "startdate", "lastworkdate"}) {
                    Object value = row.get(field);
                    text += value == null ? "" : " " + field + "=" + (value instanceof Date ? HRDateTimeUtils.format((Date) value) : value);
                }
                rows.put(row.getDataEntityType().getName(), text.trim());
            }
        }
        return rows;
    }

    @Test
    void effectOfConfirmedBillWithNewTemplateFillsTheBillAndHandsThePersonDataToHrpi() {
        newTemplate();
        // Last working day three days back, expected to reach the company-employment and
        // non-employment rows.
        Date lastWork = HRDateTimeUtils.addDay(new Date(), -3L);
        hrpi("hrpi_empposorgrel", 1L, "depemp", 301L, "position", 901L);
        hrpi("hspm_ermanfile", 5L, "depemp", 301L, "org", 601L);
        hrpi("hrpi_cmpemp", 401L);
        hrpi("hrpi_empjobrel", 2L, "sysenddate", null);
        hrpi("hrpi_empentrel", 3L);
        DynamicObject bill = QuitExample.putQuitApply();
        // A confirmed bill in status C is what the effect run acts on here.
        bill.set("billstatus", "C");
        bill.set("isconfirmed", "1");
        bill.set("lastworkdate", lastWork);
        new HRBaseServiceHelper("htm_quitapply").updateOne(bill);

        IEffectQuitService.getInstance().excuteEffectQuit();

        DynamicObject stored = load("htm_quitapply", bill.getLong("id"));
        // Effective date is the contract end plus one day: if the contract ends on the 10th, the
        // effective date and sysenddate are the 11th, while enddate stays the 10th.
        String end = HRDateTimeUtils.format(bill.getDate("contractenddate"));
        String effect = HRDateTimeUtils.format(HRDateTimeUtils.addDay(bill.getDate("contractenddate"), 1L));
        assertEquals(effect + " 1 2 " + end, HRDateTimeUtils.format(stored.getDate("b_effectivedate")) + " " + stored.get("bb_e_chgtype")
                + " " + stored.get("bb_d_chgtype") + " " + HRDateTimeUtils.format(stored.getDate("bb_e_enddate")));
        DynamicObject entry = stored.getDynamicObjectCollection("entry_b_depemp").get(0);
        // The department entry takes depemp 301 and position 901 from the position relation row
        // and org 601 from the ermanfile row, with change type 2 and the contract end.
        assertEquals("301 901 2 " + end + " 601", entry.get("b_d_tid") + " " + entry.get("b_d_position") + " " + entry.get("b_d_chgtype")
                + " " + HRDateTimeUtils.format(entry.getDate("b_d_enddate")) + " " + entry.get("b_d_org"));
        Map<String, String> rows = handedOver();
        String last = "lastworkdate=" + HRDateTimeUtils.format(lastWork);
        // Company employment changes to businessstatus 2 with the last working day, job relation
        // stays 1, and a non-employment row starts on the effective date.
        assertEquals("businessstatus=2 enddate=" + end + " sysenddate=" + effect + " " + last, rows.get("hrpi_cmpemp"));
        assertEquals("businessstatus=1 enddate=" + end + " sysenddate=" + effect, rows.get("hrpi_empjobrel"));
        assertEquals("startdate=" + effect + " " + last, rows.get("hrpi_empnonentrel"));
        assertEquals("1", stored.getString("synresult"));
        // Quitting also invalidates the contract through an hrpi call.
        assertTrue(HRMServiceHelper.getCalls().stream().anyMatch(c -> c.method().equals("quitInvalidContract")));
    }

    @Test
    void billWhosePersonParametersFailDoesNotFailTheOthers() {
        newTemplate();
        hrpi("hrpi_cmpemp", 401L);
        DynamicObject good = QuitExample.putQuitApply();
        DynamicObject noEmployee = QuitExample.putQuitApply();
        // A bill without an employee cannot build its person parameters.
        noEmployee.set("employee", null);
        new HRBaseServiceHelper("htm_quitapply").updateOne(noEmployee);

        // Returns the ids of bills whose person data could not be handed over.
        List<Long> failed = HPFSTemplatePropertyHandler.saveHPFSEffectMessage(new DynamicObject[]{good, noEmployee});

        assertEquals(List.of(noEmployee.getLong("id")), failed);
        // The good bill's batch still went through, and the failed bill is marked "0".
        assertEquals(1, saved.size());
        assertEquals("0", load("htm_quitapply", noEmployee.getLong("id")).getString("synresult"));
    }
}
