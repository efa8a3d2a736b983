/*
 * Tests of the quit staff service. It tries staff use through TCC on submit and modify, queries
 * staff use per bill, and publishes activity, termination and effect messages. The bill() fixture
 * links department version 611 to org team 610 and admin org 601 to team 600. staffAdminorg picks
 * which bill field names the admin org, so the expected org team moves from 610 to 600 once it
 * answers aaffiliateadminorg. The helpers tried and published decode what the TCC session and the
 * producer recorded.
 */
package kd.hr.htm.business.domain.service.impl.quit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.sdk.session.tcc.TCCGlobalSession;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.model.org.staff.StaffResponse;
import kd.hr.hbp.common.model.org.staff.StaffUseParam;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.business.domain.service.quit.IQuitStaffService;
import kd.hr.htm.example.QuitExample;
import kd.sdk.hr.htm.staff.IStaffQuitExtendService;

class QuitStaffServiceImplTest extends HostTestSupport {

    private final IQuitStaffService service = IQuitStaffService.getInstance();

    /** A bill whose department (version 611) belongs to org team 610, and whose admin org 601 to team 600. */
    private static DynamicObject bill() {
        DynamicObject bill = QuitExample.putQuitApply();
        // Each org row's boid is its id minus one, so 611 maps to team 610 and 601 maps to team
        // 600.
        for (long id : new long[]{611L, 601L}) {
            DynamicObject org = QuitExample.row("haos_adminorghr", id, null);
            org.set("boid", id - 1);
            new HRBaseServiceHelper("haos_adminorghr").updateOne(org);
        }
        bill.set("dephis", 611L);
        // The tries below expect 911 as the duty work role and 811 as the job.
        bill.set("poshis", 911L);
        bill.set("jobhis", 811L);
        new HRBaseServiceHelper("htm_quitapply").updateOne(bill);
        // Reloaded so that later steps read the stored values rather than the in-memory copy.
        return load("htm_quitapply", bill.getLong("id"));
    }

    private static void staffAdminorg(String field) {
        // Answers the parameter lookup with the given field name for key staff_adminorg and with
        // null for any other key.
        HRMServiceHelper.register("hpfs", "IHPFSDevParamConfigService", "queryBusinessValueByBusinessKey",
                a -> "staff_adminorg".equals(a[0]) ? field : null);
    }

    private static String tried(int index) {
        // Flattens the staff-use entries of the index-th TCC try into
        // "team/role/job/level/event/update/before", joined by commas.
        return ((StaffUseParam) TCCGlobalSession.getTries().get(index).param()).getStaffUseInParamList().stream()
                .map(p -> p.getOrgTeamId() + "/" + p.getDutyWorkRoleId() + "/" + p.getJobId() + "/" + p.getJobLevelId() + "/"
                        + p.getChangeEventNumber() + "/" + p.isUpdate() + "/" + p.getBeforeChange()).collect(Collectors.joining(","));
    }

    private static Map<String, Object> published(int index) {
        Map<String, Object> message = HRProducerServiceHelper.getPublished().get(index);
        // params holds a Base64-serialised list, and its first map is taken. A one-line message of
        // publish number, action id and title is added to it for comparison.
        Map<String, Object> params = ((List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64((String) message.get("params"))).get(0);
        params.put("message", message.get("msgPubNo") + " " + message.get("actionId") + " " + message.get("msgTitle"));
        return params;
    }

    @Test
    void submitAndModifyTryTheStaffUseOfTheBillsOrgTeam() throws Exception {
        HRPlugInProxyFactory.register(IStaffQuitExtendService.class, "kd.sdk.hr.htm.staff.IStaffQuitExtendService",
                (param, quitApply) -> param.setJobLevelId(quitApply.getLong("aempgroup.id")));
        DynamicObject bill = bill();

        // Before staffAdminorg is called, submit uses the department's team 610; the next submit
        // and the modify use team 600.
        service.sendQuitSubmitMsg(new DynamicObject[]{bill});
        staffAdminorg("aaffiliateadminorg");
        service.sendQuitSubmitMsg(new DynamicObject[]{bill});
        service.sendQuitBillModifyMsg(new DynamicObject[]{bill});
        staffAdminorg("nosuchfield");
        // A configured field that the entity lacks yields an empty key.
        assertEquals("", service.getStaffAdminorgKey(bill.getDataEntityType().getProperties()));

        TCCGlobalSession.TryCall first = TCCGlobalSession.getTries().get(0);
        assertEquals("htm_IHAOSStaffUseService haos IHAOSStaffUseService", first.name() + " " + first.appId() + " " + first.serviceName());
        assertEquals("610/911/811/701/1030_S/false/false", tried(0));
        assertEquals("600/911/811/701/1030_S/false/false", tried(1));
        // Modify sends two entries: a before-change entry that sets only the flags, then the new
        // values with isUpdate true.
        assertEquals("null/null/null/null/1030_S/true/true,600/911/811/701/1030_S/true/false", tried(2));
    }

    @Test
    void staffUseIsQueriedByBill() {
        StaffQueryOutParam out = new StaffQueryOutParam();
        HRMServiceHelper.register("haos", "IHAOSStaffService", "getStaffUseInfoDetail", a -> {
            // The stub succeeds only for team 610 and keys its answer "p" + personId, with "1"
            // appended on update. The service turns p101 into 101 and p1011 into 1011.
            StaffQueryInParam in = ((List<StaffQueryInParam>) a[0]).get(0);
            return in.getOrgTeamId() == 610L ? new StaffResponse<>(true, Map.of("p" + in.getPersonId() + (in.isUpdate() ? "1" : ""), out))
                    : new StaffResponse<>(false, null);
        });
        DynamicObject bill = bill();

        assertEquals(Map.of(101L, out), service.queryStaffUseInfos(new DynamicObject[]{bill}, "SUBMIT"));
        assertEquals(Map.of(1011L, out), service.queryStaffUseInfos(new DynamicObject[]{bill}, "UPDATE"));
        staffAdminorg("aaffiliateadminorg");
        // With team 600 the stub reports failure, and the result is an empty map.
        assertEquals(Map.of(), service.queryStaffUseInfos(new DynamicObject[]{bill}, "SUBMIT"));
    }

    @Test
    void activityTermAndEffectAreAnnouncedAsActionMessages() {
        staffAdminorg("aaffiliateadminorg");
        DynamicObject bill = bill();

        // The activity message carries event 1050_S as given, while the effect message uses
        // 1040_S; the termination params hold exactly five entries.
        service.sendQuitActivityMsg(bill.getLong("id"), "1050_S");
        service.sendQuitTermMsg(bill);
        service.sendQuitEffectMsg(bill);

        Map<String, Object> activity = published(0);
        assertEquals("MP20220926002004 3003 离职单据“QA-0001”编制活动提交。", activity.get("message"));
        assertEquals("1050_S 600 301 911", activity.get("changeEventNumber") + " " + activity.get("orgTeamId") + " "
                + activity.get("depEmpId") + " " + activity.get("dutyWorkRoleId"));
        Map<String, Object> term = published(1);
        assertEquals("MP20220926002003 3002 离职单据“QA-0001”编制终止。", term.get("message"));
        assertEquals("101 301 " + bill.getLong("id") + " 5", term.get("personId") + " " + term.get("depEmpId") + " " + term.get("bizBillId")
                + " " + term.size());
        Map<String, Object> effect = published(2);
        assertEquals("MP20220926002002 3001 离职单据“QA-0001”编制生效。 1040_S 600", effect.get("message") + " "
                + effect.get("changeEventNumber") + " " + effect.get("orgTeamId"));
    }
}
