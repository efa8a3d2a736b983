/*
 * Runs EffectQuitTask once against bills written through QuitExample and checks which bills it
 * changes. The first test sets billstatus B on a bill and expects three results: quitstatus 1, a
 * quiteffectdate one day after contractenddate, and exactly one message published to
 * hpfs_perchg_queue. The second test leaves one bill as putQuitApply wrote it and sets billstatus
 * B on another while moving its contractenddate to tomorrow. It expects both bills to keep
 * quitstatus 0 and the moved bill to get no effect date. Each test registers QuitExample's answers
 * before it writes any bill.
 */
package kd.hr.htm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.example.QuitExample;

class EffectQuitTaskTest extends HostTestSupport {

    @Test
    void dueSubmittedBillIsResignedWithItsEffectDate() {
        QuitExample.registerAnswers();
        DynamicObject bill = QuitExample.putQuitApply();
        bill.set("billstatus", "B");
        new HRBaseServiceHelper("htm_quitapply").updateOne(bill);

        new EffectQuitTask().execute(RequestContext.get(), new HashMap<>());

        DynamicObject effected = load("htm_quitapply", bill.getLong("id"));
        assertEquals("1", effected.getString("quitstatus"));
        assertEquals(HRDateTimeUtils.format(HRDateTimeUtils.addDay(bill.getDate("contractenddate"), 1L)),
                HRDateTimeUtils.format(effected.getDate("quiteffectdate")));
        assertEquals(1, MQFactory.getPublished("hpfs_perchg_queue").size());
    }

    @Test
    void billNotYetDueOrStillDraftIsLeftPending() {
        QuitExample.registerAnswers();
        DynamicObject draft = QuitExample.putQuitApply();
        DynamicObject notDue = QuitExample.putQuitApply();
        notDue.set("billstatus", "B");
        // Tomorrow by the run's own clock, so this bill is not yet due whatever contractenddate
        // putQuitApply gave it.
        notDue.set("contractenddate", HRDateTimeUtils.addDay(new java.util.Date(), 1L));
        new HRBaseServiceHelper("htm_quitapply").updateOne(notDue);

        new EffectQuitTask().execute(RequestContext.get(), new HashMap<>());

        // The draft differs from the first test's due bill only in that its billstatus was never
        // set to B.
        assertEquals("0", load("htm_quitapply", draft.getLong("id")).getString("quitstatus"));
        assertEquals("0", load("htm_quitapply", notDue.getLong("id")).getString("quitstatus"));
        assertNull(load("htm_quitapply", notDue.getLong("id")).getDate("quiteffectdate"));
    }
}
