/*
 * Checks the quit progress view and the per-activity handling records shown for a bill. Bills come
 * from QuitHandleServiceTest.approvedBill, and handling rows are saved directly through put. The
 * check services turn these into ActivityNode lists with status and total/pending counts. The
 * handle services turn them into maps of status, handler name and number, handle time, and letter
 * ids. The Sihc variants cover the file-transfer and administrative letter activities.
 */
package kd.hr.htm.business.domain.service.impl.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.business.domain.service.handle.IQuitHandleCheckService;
import kd.hr.htm.business.domain.service.handle.IQuitHandleCheckSihcService;
import kd.hr.htm.business.domain.service.handle.IQuitHandleService;
import kd.hr.htm.business.domain.service.handle.IQuitHandleSihcService;
import kd.sdk.hr.ssc.common.dto.SLATimeInfoDTO;

class QuitHandleCheckServiceTest extends HostTestSupport {

    /**
     * Fixed instants keep the asserted text stable. T1 prints as 2023-11-14 22:13:20, and T2 lies
     * 100,000,000 ms (27h46m40s) later, so it prints as 2023-11-16 02:00:00.
     */
    private static final Date T1 = new Date(1_700_000_000_000L);
    private static final Date T2 = new Date(1_700_100_000_000L);

    /** Saves a row of the entity with these fields and returns it. */
    private static DynamicObject put(String entity, Object... fields) {
        DynamicObject row = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        new HRBaseServiceHelper(entity).saveOne(row);
        return row;
    }

    private static DynamicObject act(String number) {
        return put("hrcs_activity", "name", "act " + number, "number", number);
    }

    /**
     * Renders each node as number:status:total/pending, joined by commas, so one string compares
     * the whole list.
     */
    private static String nodes(List<ActivityNode> nodes) {
        return nodes.stream().map(n -> n.getNumber() + ":" + n.getStatus() + ":" + n.getTotalCount() + "/" + n.getPendingCount())
                .collect(Collectors.joining(","));
    }

    private static String join(List<Map<String, Object>> records, Function<Map<String, Object>, String> text) {
        return records.stream().map(text).collect(Collectors.joining(","));
    }

    @Test
    void progressShowsEachNodeWithItsStatusAndCounts() {
        // The bill's interviewstatus "1" makes the interview node FINISHED with 0/0, though no
        // interview rows exist.
        long id = QuitHandleServiceTest.approvedBill("activitystatus", "0", "interviewstatus", "1", "certissuestatus", "0").getLong("id");
        put("htm_coophandle", "quitapply", id, "coopstatus", "0", "activity", act("c1"));
        put("htm_coophandle", "quitapply", id, "coopstatus", "1", "activity", act("c2"));
        put("htm_coophandle", "quitapply", id, "coopstatus", "2", "activity", act("c3"));
        put("htm_certifymange", "quitapply", id, "iseffective", true, "activity", act("z1"));
        put("htm_filetransletterhandle", "quitapply", id, "filetranstatus", "0", "activity", act("f1"));
        put("htm_filetransletterhandle", "quitapply", id, "filetranstatus", "1", "activity", act("f2"));

        // The coop node counts 2 total, the statuses "0" and "1", with only "0" pending. The
        // status "2" co-op is left out. The single effective certificate gives certify 1/1.
        List<ActivityNode> nodes = IQuitHandleCheckService.getInstance().getActivityList(id);
        assertEquals("coop:UNFINISHED:2/1,interview:FINISHED:0/0,certify:UNFINISHED:1/1", nodes(nodes));
        // Each node's activity list has one map per activity, holding its name, number and the
        // record's status.
        assertEquals(Map.of("name", "act c1", "number", "c1", "status", "0"), nodes.get(0).getActivityList().get(0));
        List<ActivityNode> sihc = IQuitHandleCheckSihcService.getInstance().getActivityList(id);
        // The letter node counts 2 total with 1 pending. Its first entry's number is
        // "filetransletter", not the "f1" of the activity row.
        assertEquals("filetransletter:UNFINISHED:2/1:filetransletter", nodes(sihc) + ":" + sihc.get(0).getActivityList().get(0).get("number"));

        // A bill with quitstatus "2" shows every node as TERMINATED with 0/0, although records
        // were stored for it.
        long terminated = QuitHandleServiceTest.approvedBill("quitstatus", "2").getLong("id");
        put("htm_coophandle", "quitapply", terminated, "coopstatus", "2");
        put("htm_certifymange", "quitapply", terminated, "iseffective", false);
        put("htm_admintroletter", "quitapply", terminated, "iseffective", false);
        assertEquals("coop:TERMINATED:0/0,certify:TERMINATED:0/0", nodes(IQuitHandleCheckService.getInstance().getActivityList(terminated)));
        assertEquals("admintroletter:TERMINATED:0/0", nodes(IQuitHandleCheckSihcService.getInstance().getActivityList(terminated)));
    }

    @Test
    void handlingRecordsOfCertificateInterviewsAndLetters() {
        // The SLA stub maps SSC task 9 to the deadline T2.
        HRMServiceHelper.register("ssc", "ISSCSLAService", "getSLAInfoByIds", a -> Map.of(9L, new SLATimeInfoDTO(T2)));
        DynamicObject user = put("bos_user", "name", "Han Mei", "number", "u1");
        // One activity instance has the single handler Han Mei (u1). It is reused below for the
        // handled certificate, interview and letter.
        DynamicObject handled = put("hrcs_activityins");
        handled.getDynamicObjectCollection("handlers").addNew().set("fbasedataid", user);
        new HRBaseServiceHelper("hrcs_activityins").updateOne(handled);
        long id = QuitHandleServiceTest.approvedBill("certissuestatus", "0", "admintrostatus", "0").getLong("id");
        DynamicObject certify = put("htm_certifymange", "quitapply", id, "iseffective", true, "triggertime", T1, "activityins", handled);
        DynamicObject old = put("htm_certifymange", "quitapply", id, "iseffective", false);
        DynamicObject letter = put("htm_admintroletter", "quitapply", id, "iseffective", true, "triggertime", T1);
        DynamicObject invalid = put("htm_admintroletter", "quitapply", id, "iseffective", false);
        // Each pair names a log entity, the field linking it to its record, and that record. The
        // logs give the handler and time T1 to both effective and ineffective certificates and
        // letters.
        for (Object[] log : new Object[][]{{"htm_certifylog", "certifyhandle", certify}, {"htm_certifylog", "certifyhandle", old},
                {"htm_admintroletterlog", "troletterid", letter}, {"htm_admintroletterlog", "troletterid", invalid}}) {
            put((String) log[0], log[1], log[2], "handler", user, "modifytime", T1, "createtime", T1);
        }
        // This pending interview's instance has taskswitch "3" and SSC task 9, and the asserted
        // handle time is the SLA deadline T2.
        put("htm_interviewhandle", "quitapply", id, "interviewstatus", "0", "triggertime", T1,
                "activityins", put("hrcs_activityins", "taskswitch", "3", "ssctaskid", 9L));
        put("htm_interviewhandle", "quitapply", id, "interviewstatus", "1", "triggertime", T1, "activityins", handled);
        // An interview with an empty status and no trigger time does not appear in the results,
        // which hold only two rows.
        put("htm_interviewhandle", "quitapply", id, "interviewstatus", "");
        put("htm_filetransletterhandle", "quitapply", id, "filetranstatus", "2", "triggertime", T1, "activityins", handled);
        put("htm_filetransletterhandle", "quitapply", id, "filetranstatus", "0", "triggertime", T2);

        // Three rows: a status "0" row with no name whose handletime is T1, then rows with
        // statuses "1" and "2" that carry the logged handler's name and number.
        assertEquals("0:2023-11-14 22:13:20,1:Han Mei-u1,2:Han Mei-u1", join(IQuitHandleService.getInstance().getCertifyMap(id),
                m -> m.get("certissuestatus") + ":" + (m.containsKey("name") ? m.get("name") + "-" + m.get("personnumber") : m.get("handletime"))));
        // The pending interview shows the SLA time with no name. The finished one shows T1 and the
        // handler of its instance.
        assertEquals("0:2023-11-16 02:00:00:null,1:2023-11-14 22:13:20:Han Mei-u1", join(IQuitHandleService.getInstance().getInterviewMap(id),
                m -> m.get("interviewstatus") + ":" + m.get("handletime") + ":" + m.get("name")));
        // The letter with status "2" carries the handler of its instance. The pending one with no
        // instance has no name.
        assertEquals("2:Han Mei-u1,0:null", join(IQuitHandleSihcService.getInstance().getFileTransLetterMap(id),
                m -> m.get("filetranstatus") + ":" + m.get("name")));
        // Rows run "0" with no letter id, "1" with the effective letter and "2" with the
        // ineffective one.
        assertEquals("0:null,1:" + letter.getLong("id") + ",2:" + invalid.getLong("id"), join(IQuitHandleSihcService.getInstance()
                .getAdmIntroLetterMap(id), m -> m.get("admintrostatus") + ":" + m.get("troletterid")));
    }
}
