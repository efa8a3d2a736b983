/*
 * Base for the quit-application service tests. Before each test it registers stub answers for the
 * hspm, hrcs, hpfs and hrpi services, and it offers helpers that save bills, coop activities and
 * letters through HRBaseServiceHelper. The two sets are the state shared with the stubs. bill()
 * adds its person to incumbents, and the hspm and hrcs stubs read both sets each time they are
 * called, so a test can change the sets after setup and the next service call sees the change.
 * Subclass tests register the same service method again when they need a different answer.
 */
package kd.hr.htm.business.domain.service.impl.apply;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.example.QuitExample;

/** Bills of the quit application list and what the other HR applications answer about their persons. */
abstract class QuitApplyTestBase extends HostTestSupport {

    /** Persons whose primary file is in the labour-relation stage "in service". */
    protected final Set<Long> incumbents = new HashSet<>();
    /** Bills outside the user's data rule. */
    protected final Set<Long> outOfScope = new HashSet<>();

    /**
     * QuitExample.registerAnswers runs first, so the registrations below are laid over the
     * example's answers.
     */
    @BeforeEach
    void registerHosts() {
        QuitExample.registerAnswers();
        // a[0] is the list of person ids asked for. Only persons in incumbents get a file; the
        // others are left out of the map. For example, with incumbents {101} and a request for
        // [101, 102], the answer holds 101 only.
        HRMServiceHelper.register("hspm", "IHSPMService", "listPrimaryErmanFile", a -> {
            Map<Long, DynamicObject> files = new HashMap<>();
            for (Long personId : (List<Long>) a[0]) {
                if (incumbents.contains(personId)) {
                    files.put(personId, ermanFile(personId));
                }
            }
            return files;
        });
        // a[2] names the bill entity and a[4] holds the service's filters. Each bill matched by
        // those filters maps to true unless its id is in outOfScope; bills the filters miss are
        // absent from the answer.
        HRMServiceHelper.register("hrcs", "IHRCSDataPermissionService", "matchDataRule", a -> {
            Map<Object, Boolean> rule = new HashMap<>();
            for (DynamicObject bill : new HRBaseServiceHelper((String) a[2]).query("id", (QFilter[]) a[4])) {
                rule.put(bill.getLong("id"), !outOfScope.contains(bill.getLong("id")));
            }
            return rule;
        });
        // The default answers report no person change in process and no assignments, so submit
        // checks pass unless a test registers other answers.
        HRMServiceHelper.register("hpfs", "IHPFSPersonChgService", "crossValidateBatch", a -> Map.of("success", true, "data", Map.of()));
        HRMServiceHelper.register("hrpi", "IHRPIPersonService", "listEmpposorgrels", a -> List.of());
        // hrpi: the users of persons, from their person-user relations
        HRMServiceHelper.register("hrpi", "IHRPIPersonService", "getUserIdByPersonInfo", a -> {
            // a[0] is a map whose "person" key holds the person ids. Each person found in
            // hrpi_personuserrel maps to its user; bill() stores user personId + 1000, so 101
            // gives 1101.
            Map<Long, Map<String, Object>> data = new HashMap<>();
            for (DynamicObject rel : new HRBaseServiceHelper("hrpi_personuserrel").query("person,user",
                    new QFilter[]{new QFilter("person", QCP.in, ((Map<String, List<Long>>) a[0]).get("person"))})) {
                data.put(rel.getLong("person.id"), Map.of("user", rel.getLong("user.id")));
            }
            return Map.of("success", true, "data", data);
        });
    }

    /** The primary file of an incumbent person. */
    protected static DynamicObject ermanFile(long personId) {
        // Ids are derived from the person. For person 101 the relation row is 1001 and the file is
        // 901, which the self-service test expects as "ermanfile".
        DynamicObject empentrel = QuitExample.row("hspm_empentrel", 900L + personId, null);
        empentrel.set("labrelstatusprd", QuitExample.row("hbss_labrelstatusprd", 1010L, "In service"));
        DynamicObject file = QuitExample.row("hspm_ermanfile", 800L + personId, null);
        file.set("empentrel", empentrel);
        return file;
    }

    /** A saved bill of this person (a person's row id), in this status and of this apply type. */
    protected long bill(long personId, String billstatus, String applytype) {
        // Starts from the example bill and overrides only the person fields, status and apply
        // type. Person 101 becomes name "P101" and number "N101".
        DynamicObject bill = QuitExample.putQuitApply();
        bill.set("person", QuitExample.row("hrpi_person", personId, "P" + personId));
        bill.set("name", "P" + personId);
        bill.set("personnumber", "N" + personId);
        bill.set("billstatus", billstatus);
        bill.set("applytype", applytype);
        new HRBaseServiceHelper("htm_quitapply").updateOne(bill);
        // The person-user row reuses the person id as its own id, and the getUserIdByPersonInfo
        // stub reads this row.
        DynamicObject user = QuitExample.row("hrpi_personuserrel", personId, null);
        user.set("person", personId);
        user.set("user", personId + 1000);
        new HRBaseServiceHelper("hrpi_personuserrel").updateOne(user);
        // Makes listPrimaryErmanFile return a file for this person; tests remove the person or
        // clear the set to model a former employee.
        incumbents.add(personId);
        return bill.getLong("id");
    }

    /** A pending coop activity of the bill, with its task instance. */
    protected static void coop(long billId, long id) {
        // The task instance id is id + 100, so coop(…, 5) links instance 105.
        DynamicObject coop = QuitExample.row("htm_coophandle", id, null);
        coop.set("quitapply", billId);
        coop.set("coopstatus", "0");
        coop.set("activityins", QuitExample.row("hrcs_activityins", id + 100, null));
        new HRBaseServiceHelper("htm_coophandle").updateOne(coop);
    }

    /** The bill's live file-transfer letter and effective admin introduction letter (ids id and id + 1). */
    protected static void letters(long billId, long id) {
        // The letters are saved in the states that lettersTerminated checks against: status "0"
        // here versus "2", and effective true versus false.
        DynamicObject letter = QuitExample.row("htm_filetransletterhandle", id, null);
        letter.set("quitapply", billId);
        letter.set("filetranstatus", "0");
        new HRBaseServiceHelper("htm_filetransletterhandle").updateOne(letter);
        DynamicObject admin = QuitExample.row("htm_admintroletter", id + 1, null);
        admin.set("quitapply", billId);
        admin.set("iseffective", true);
        new HRBaseServiceHelper("htm_admintroletter").updateOne(admin);
    }

    /** Whether the letters of {@link #letters} are both terminated. */
    protected static boolean lettersTerminated(long id) {
        // Both letters must have changed; a terminated transfer letter with the admin letter still
        // effective yields false.
        return "2".equals(load("htm_filetransletterhandle", id).getString("filetranstatus"))
                && !load("htm_admintroletter", id + 1).getBoolean("iseffective");
    }

    protected static DynamicObject[] bills(Long... ids) {
        // The empty string is passed as the selected fields and the ids as a list. The batch tests
        // index their error maps by position in the returned array.
        return QuitApplyHelper.getInstance().query("", List.of(ids));
    }
}
