/*
 * Publishes one JSON change request per bill to the hpfs_chgrecord_queue queue in the "hr" region.
 * Each request is built as a ChgRecordExecutorDto that names htm_permodify_result_queue as its
 * callback queue. The publisher is closed in a finally block.
 */
package kd.hr.htm.business.mq.sender;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * （离职单，调动申请...等业务单据）数据传输到人员信息
 */

public class PerChgSend {
    private static final String HTM_PERMODIFY_RESULT_QUEUE = "htm_permodify_result_queue";

    private static final Log LOGGER = LogFactory.getLog(PerChgSend.class);

    private static final String QUITOPT = "1020";//标识-离职单
    private static final String QUEUE_MODIFYEFFECT = "hpfs_chgrecord_queue";

    /**
     * Each bill must have a contractenddate; a null date throws partway through the loop, after
     * the earlier bills have already been published.
     */
    public static void perChanged(DynamicObject[] dys, String perChgType, String billSource) {
        MessagePublisher pub = MQFactory.get().createSimplePublisher("hr", QUEUE_MODIFYEFFECT);
        try {

            for (DynamicObject dy : dys) {
                Date date = dy.getDate("contractenddate");

                pub.publish(JSONObject.toJSONString(buildChgRecord(dy,  date.getTime(), billSource, perChgType)));
            }

        } finally {
            // Closing in finally releases the publisher even when building or publishing fails.
            pub.close();
        }
    }

    /**
     * Reads id, billno and affaction.id from the bill, and sets each related id only when it is
     * present, as its string form.
     */
    private static ChgRecordExecutorDto buildChgRecord(DynamicObject quitapply,  long time, String billSource, String perChgType) {

        ChgRecordExecutorDto cred = new ChgRecordExecutorDto();
        cred.setOperation(perChgType);
        cred.setBillId(quitapply.getString("id"));
        cred.setBillNo(quitapply.getString("billno"));
        // The app id is always "htm", so result callbacks are tied to this app's queue.
        cred.setAppId("htm");
        cred.setResultCallBackQueue(HTM_PERMODIFY_RESULT_QUEUE);
        cred.setBillSource(billSource);
        cred.setBsed(time);
        cred.setActionId(quitapply.getString("affaction.id"));
        if(quitapply.get("person.id")!=null){
            cred.setPersonId(quitapply.get("person.id").toString());
        }
        if(quitapply.get("employee.id")!=null) {
            cred.setEmployeeId(quitapply.get("employee.id").toString());
        }
        if(quitapply.get("cmpemp.id")!=null) {
            cred.setManagingScopeId(quitapply.get("cmpemp.id").toString());
        }
        if(quitapply.get("depemp.id")!=null){
            cred.setDepEmpId(quitapply.get("depemp.id").toString());
        }
        LOGGER.info(MessageFormat.format("perchgsend:{0}", JSONObject.toJSONString(cred)));
        return cred;
    }
}
