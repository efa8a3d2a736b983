// Stand-in for the host platform: one bill's person change for the person-change (hpfs) service:
// the bill, the change records per entity and the person parameters built from them.
package kd.sdk.hr.common.bean;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

public class PerChgBizInfoNew {

    private Long billId;
    private String billNo;
    private String billSource;
    private Long chgActionId;
    private Date effectivedate;
    private boolean success;
    private String errMsg;
    private final Map<String, Object> personParams = new HashMap<>();
    private final Map<String, List<ChgRecordEntryDto>> entityRecord = new HashMap<>();

    public Long getBillId() { return billId; }
    public void setBillId(Long billId) { this.billId = billId; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getBillSource() { return billSource; }
    public void setBillSource(String billSource) { this.billSource = billSource; }
    public void setChgActionId(Long chgActionId) { this.chgActionId = chgActionId; }
    public Date getEffectivedate() { return effectivedate; }
    public void setEffectivedate(Date effectivedate) { this.effectivedate = effectivedate; }
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getErrMsg() { return errMsg; }
    public void setErrMsg(String errMsg) { this.errMsg = errMsg; }
    public Map<String, Object> getPersonParams() { return personParams; }
    /** Person rows to delete: the stand-in's person change deletes none. */
    public Map<String, Object> getDelPersonParams() { return null; }
    /** Change records per entity number. */
    public Map<String, List<ChgRecordEntryDto>> getEntityRecord() { return entityRecord; }
}
