/*
 * Checks the quit calendar and the worktable org filter against seeded quit bills. Each test seeds
 * bills through billWithTasks, which saves a submitted bill, attaches one cooperation, interview
 * and certificate task, and records every one of them as a calendar event. The test then reads the
 * current month back through today, or queries bills through a filter from getOrgFilter.
 * Permission orgs set on the quit bill and on the home page decide which bills the calendar sees,
 * so each test sets them before it reads.
 */
package kd.hr.htm.business.domain.service.impl.worktable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.RecordingFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.business.domain.service.worktable.ITodoTaskCalendarService;
import kd.hr.htm.business.domain.service.worktable.IWorkTableServiceHelper;
import kd.hr.htm.example.QuitExample;

class TodoTaskCalendarServiceTest extends HostTestSupport {

    /**
     * Day key that today expects the calendar to group events under, in the same yyyy-MM-dd
     * pattern the assertions compare against.
     */
    private static final String TODAY = HRDateTimeUtils.format(new Date(), "yyyy-MM-dd");

    /** A submitted bill of this org whose contract ends today, with a task of each activity kind. */
    private static DynamicObject billWithTasks(long orgId, String personNumber) {
        DynamicObject bill = QuitExample.putQuitApply();
        // The org set here is what the permission lists and the org parameter later match the bill
        // against.
        bill.set("org", QuitExample.row("bos_org", orgId, null));
        bill.set("billstatus", "B");
        bill.set("personnumber", personNumber);
        // Contract end is today, so the contract-expiry event falls on TODAY together with the
        // task events.
        bill.set("contractenddate", HRDateTimeUtils.dateFormatDate(new Date()));
        new HRBaseServiceHelper("htm_quitapply").updateOne(bill);
        ITodoTaskCalendarService calendar = ITodoTaskCalendarService.getInstance();
        for (String entity : List.of("htm_coophandle", "htm_interviewhandle", "htm_certifymange")) {
            DynamicObject task = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
            // Each task points back at its bill by id and shares one activity row, whose name
            // shows up in the cooperation event's description.
            task.set("quitapply", bill.getLong("id"));
            task.set("activity", QuitExample.row("hrcs_activity", 70L, "Handover"));
            new HRBaseServiceHelper(entity).saveOne(task);
            long id = task.getLong("id");
            // Each task kind has its own record method; the certificate entity falls to the
            // default branch.
            switch (entity) {
                case "htm_coophandle" -> calendar.recordCoopEvent(id);
                case "htm_interviewhandle" -> calendar.recordInterviewEvent(id);
                default -> calendar.recordCertifyEvent(id);
            }
        }
        // The bill is reloaded from store before the quit-apply and effect-quit events are
        // recorded, so those calls get the saved values and not the in-memory object.
        DynamicObject loaded = load("htm_quitapply", bill.getLong("id"));
        calendar.recordQuitApplyEvent(loaded);
        calendar.recordEffectQuitEvent(loaded);
        return bill;
    }

    /**
     * Reads the calendar from the first of the current month to one second before the same time of
     * day on the first of next month. For example, on the 15th the end is the 1st of next month
     * minus 1000 ms. It asserts that only TODAY has events and flattens each event to "name
     * description" so the result compares as a set. A null params uses the two-argument overload.
     */
    private static Set<String> today(Map<String, Object> params) {
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        Date start = HRDateTimeUtils.dateFormatDate(month.getTime());
        month.add(Calendar.MONTH, 1);
        Date end = new Date(month.getTimeInMillis() - 1000L);
        Map<String, List<Map<String, String>>> days = params == null
                ? ITodoTaskCalendarService.getInstance().getQuitCalendar(start, end)
                : ITodoTaskCalendarService.getInstance().getQuitCalendar(start, end, params);
        assertEquals(Set.of(TODAY), days.keySet());
        return days.get(TODAY).stream().map(e -> e.get("name") + " " + e.get("description")).collect(Collectors.toSet());
    }

    @Test
    void eventsOfTheMonthComeBackOnTheirDayWithTheContractEnds() {
        billWithTasks(501L, "E01");
        billWithTasks(502L, "E02");
        // Only org 501 is permitted, so the unfiltered read shows E01's events. Passing org [502]
        // then returns E02's events, so here the parameter takes precedence over the permission
        // list.
        PermissionServiceHelper.setPermOrgs(USER_ID, "htm_quitapply", "47150e89000000ac", List.of(501L));

        assertEquals(Set.of("离职协作1项 待离职员工：Li Lei(Handover)；", "离职访谈1项 待离职员工：Li Lei(E01)；",
                "离职证明1项 待离职员工：Li Lei(E01)；", "合同到期1人 离职员工：Li Lei(E01)；"), today(null));
        assertEquals(Set.of("离职协作1项 待离职员工：Li Lei(Handover)；", "离职访谈1项 待离职员工：Li Lei(E02)；",
                "离职证明1项 待离职员工：Li Lei(E02)；", "合同到期1人 离职员工：Li Lei(E02)；"), today(Map.of("org", "[502]")));

        // With both permission lists emptied, even a range from the epoch onward comes back as an
        // empty map.
        PermissionServiceHelper.setPermOrgs(USER_ID, "htm_quitapply", "47150e89000000ac", List.of());
        PermissionServiceHelper.setPermOrgs(USER_ID, "htm_apphome", "3G8N1MK9/LO2", List.of());
        assertEquals(Map.of(), ITodoTaskCalendarService.getInstance().getQuitCalendar(new Date(0L), new Date(Long.MAX_VALUE / 2)));
    }

    @Test
    void authorisedOrgsComeFromTheBillThenTheHomePage() {
        ITodoTaskCalendarService calendar = ITodoTaskCalendarService.getInstance();
        // Nothing is permitted yet, so the result is null. The home-page list is used when only it
        // is set, and the quit-bill list wins once both are set.
        assertNull(calendar.getAuthorizedBizOrgs());
        PermissionServiceHelper.setPermOrgs(USER_ID, "htm_apphome", "3G8N1MK9/LO2", List.of(7L));
        assertEquals(List.of(7L), calendar.getAuthorizedBizOrgs());
        PermissionServiceHelper.setPermOrgs(USER_ID, "htm_quitapply", "47150e89000000ac", List.of(5L));
        assertEquals(List.of(5L), calendar.getAuthorizedBizOrgs());
    }

    @Test
    void orgFilterComesFromTheWorkbenchSelection() {
        billWithTasks(501L, "E01");
        billWithTasks(502L, "E02");
        RecordingFormView home = new RecordingFormView(new FormShowParameter());
        RecordingFormView bench = new RecordingFormView(new FormShowParameter());
        RecordingFormView card = new RecordingFormView(new FormShowParameter());
        // Views chained card → bench → home; the later asserts show a lookup from card reading
        // values cached on home.
        bench.setParentView(home);
        card.setParentView(bench);
        IWorkTableServiceHelper helper = IWorkTableServiceHelper.getInstance();
        // No cached value at any level gives a null filter, whichever view asks.
        assertNull(helper.getOrgFilter(home, "aaffiliateadminorg", "org"));
        assertNull(helper.getOrgFilter(card, "aaffiliateadminorg", "org"));
        assertNull(helper.getOrgFilter(bench, "aaffiliateadminorg", "org"));

        home.getPageCache().put("org", "[502]");
        QFilter filter = helper.getOrgFilter(card, "aaffiliateadminorg", "org");
        assertEquals(List.of("E02"), personNumbers(filter));
        // A value cached under baffiliateadminorg narrows the filter further: 601 still keeps E02,
        // while 602 matches no bill at all.
        home.getPageCache().put("baffiliateadminorg", "[601]");
        assertEquals(List.of("E02"), personNumbers(helper.getOrgFilter(card, "aaffiliateadminorg", "org")));
        home.getPageCache().put("baffiliateadminorg", "[602]");
        assertEquals(List.of(), personNumbers(helper.getOrgFilter(card, "aaffiliateadminorg", "org")));
    }

    /**
     * Runs the filter over htm_quitapply and returns the person numbers in query order, so an
     * empty list means nothing matched.
     */
    private static List<String> personNumbers(QFilter filter) {
        return java.util.Arrays.stream(new HRBaseServiceHelper("htm_quitapply").query("personnumber", new QFilter[]{filter}))
                .map(bill -> bill.getString("personnumber")).toList();
    }
}
