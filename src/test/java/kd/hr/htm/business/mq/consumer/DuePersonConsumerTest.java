/*
 * Checks DuePersonConsumer, which anonymises stored data of the persons named in a message. The
 * hrcs stub answers getPrivacyRelation with relations whose rules point at FixedValueRule. The
 * consumer writes rule values into the listed fields of rows tied to the subject ids, then reports
 * completion through setExecStatueCompletedBatch. A message with no subject ids, or one whose
 * relations come back null, ends in a RuntimeException.
 */
package kd.hr.htm.business.mq.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.formplugin.web.privacy.rule.IPrivacyRule;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.example.QuitExample;

class DuePersonConsumerTest extends HostTestSupport {

    /** A fixed-value rule: its parameter replaces the data. */
    public static class FixedValueRule implements IPrivacyRule {
        @Override
        public Object getPrivacyRuleResult(String params, Object context) {
            // The context argument is ignored, so every field the rule covers gets the same
            // configured text, for example "***".
            return params;
        }
    }

    /** A privacy relation: the rule of this type and value, over the fields (entity, field, person field, id type). */
    private static DynamicObject relation(long ruleId, String type, String value, String[]... fields) {
        DynamicObject rule = new HRBaseServiceHelper("hrcs_anonymousrule").generateEmptyDynamicObject();
        rule.set("id", ruleId);
        rule.set("anonymoustype", type);
        rule.set("params", value);
        rule.set("handleclass", FixedValueRule.class.getName());
        DynamicObject relation = new HRBaseServiceHelper("hrcs_privacyrelation").generateEmptyDynamicObject();
        relation.set("anonymousid", rule);
        DynamicObjectCollection entries = new DynamicObjectCollection();
        for (String[] field : fields) {
            DynamicObject entry = entries.addNew();
            DynamicObject entity = new HRBaseServiceHelper("bos_entityobject").generateEmptyDynamicObject();
            entity.set("number", field[0]);
            entry.set("entity", entity);
            entry.set("privacyfield", field[1]);
            entry.set("personfield", field[2]);
            entry.set("personfieldtype", field[3]);
        }
        relation.set("entityentry", entries);
        return relation;
    }

    /**
     * Saves a bill for the given person, with a phone and email for the rules to overwrite.
     */
    private static long bill(long personId) {
        DynamicObject bill = QuitExample.putQuitApply();
        bill.set("person", QuitExample.row("hrpi_person", personId, "P" + personId));
        bill.set("bphone", "138");
        bill.set("bemail", "a@x.com");
        new HRBaseServiceHelper("htm_quitapply").updateOne(bill);
        return bill.getLong("id");
    }

    @Test
    void expiredPersonsFieldsAreReplacedByTheRulesValues() {
        // Only app htm with id type A gets relations. There are three: fixed "***" on the bill's
        // bphone and on the file's address, reached via employee with type B; custom "x" on the
        // bill's name; and fixed "-" on the bill's bemail.
        HRMServiceHelper.register("hrcs", "IHRCSPrivacyService", "getPrivacyRelation", a -> "htm".equals(a[0]) && "A".equals(a[1])
                ? new DynamicObject[]{relation(1L, "fixed", "***", new String[]{"htm_quitapply", "bphone", "person", "A"},
                        new String[]{"htm_quitfileinfo", "address", "employee", "B"}),
                        relation(2L, "custom", "x", new String[]{"htm_quitapply", "name", "person", "A"}),
                        relation(3L, "fixed", "-", new String[]{"htm_quitapply", "bemail", "person", "A"})} : null);
        // The completion stub echoes its third argument, the subject id list, back as an array.
        HRMServiceHelper.register("hrcs", "IHRCSPrivacyService", "setExecStatueCompletedBatch", a -> ((List<?>) a[2]).toArray());
        long due = bill(101L);
        long other = bill(102L);
        // Employee 201 is linked to person 101 and marked current, which is how the file, keyed by
        // employee, ties back to subject 101.
        DynamicObject employee = QuitExample.row("hrpi_employee", 201L, "Li Lei");
        employee.set("person", 101L);
        employee.set("iscurrentversion", "1");
        employee.set("datastatus", "1");
        new HRBaseServiceHelper("hrpi_employee").updateOne(employee);
        DynamicObject file = new HRBaseServiceHelper("htm_quitfileinfo").generateEmptyDynamicObject();
        file.set("employee", 201L);
        file.set("address", "Main St 1");
        new HRBaseServiceHelper("htm_quitfileinfo").saveOne(file);

        // Only subject 101 is named, so the bill of person 102 is expected to stay as it was.
        new DuePersonConsumer().onMessage(Map.of("bizAppId", "htm", "dataSubjectIdType", "A", "dataSubjectIds", List.of(101L)), "m1", false, null);

        DynamicObject anonymised = load("htm_quitapply", due);
        // Both fixed rules replaced their fields, while the custom rule left name unchanged.
        assertEquals(List.of("***", "-", "Li Lei"), List.of(anonymised.getString("bphone"), anonymised.getString("bemail"), anonymised.getString("name")));
        assertEquals("138", load("htm_quitapply", other).getString("bphone"));
        assertEquals("***", load("htm_quitfileinfo", file.getLong("id")).getString("address"));
        // The last recorded hrcs call is the completion report, carrying app, id type and the
        // subject ids.
        HRMServiceHelper.Call done = HRMServiceHelper.getCalls().get(HRMServiceHelper.getCalls().size() - 1);
        assertEquals("setExecStatueCompletedBatch", done.method());
        assertEquals(List.of("htm", "A", List.of(101L)), Arrays.asList(done.args()).subList(0, 3));
    }

    @Test
    void messageWithoutSubjectsOrRelationsIsRefused() {
        DuePersonConsumer consumer = new DuePersonConsumer();
        // An empty id list is refused outright. In the second call no getPrivacyRelation answer is
        // registered in this test, and the null result is refused.
        assertEquals("message is invalid!", assertThrows(RuntimeException.class, () -> consumer.onMessage(
                Map.of("bizAppId", "htm", "dataSubjectIdType", "A", "dataSubjectIds", List.of()), "m1", false, null)).getMessage());
        assertEquals("getPrivacyRelation return null!", assertThrows(RuntimeException.class, () -> consumer.onMessage(
                Map.of("bizAppId", "htm", "dataSubjectIdType", "A", "dataSubjectIds", List.of(101L)), "m2", false, null)).getMessage());
    }
}
