package kd.hr.htm.business.domain.service.impl.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.apply.IQuitApplyService;
import kd.hr.htm.example.QuitExample;

class CommitQuitApplyTest extends HostTestSupport {

    @Test
    void submittedBillIsBAndItsChangeRecordIsPublished() {
        QuitExample.registerAnswers();
        long id = QuitExample.putQuitApply().getLong("id");

        IQuitApplyService.getInstance().commitQuitApply(QuitApplyHelper.getInstance().query("", List.of(id)));

        DynamicObject bill = load("htm_quitapply", id);
        assertEquals("B", bill.getString("billstatus"));
        assertEquals("B", bill.getString("auditstatus"));
        assertEquals(USER_ID, bill.getLong("submiter"));
        List<Object> published = MQFactory.getPublished("hpfs_chgrecord_queue");
        assertEquals(1, published.size());
        String record = (String) published.get(0);
        assertTrue(record.contains("\"billId\":\"" + id + "\"") && record.contains("\"operation\":\"submit\""), record);
    }
}
