// Stand-in for the host platform: one staffing (headcount) use entry: a position plus the change
// event and bill that use it.
package kd.hr.hbp.common.model.org.staff;

public class StaffUseInParam extends StaffQueryInParam {

    private String changeEventNumber;
    private Boolean beforeChange;

    public String getChangeEventNumber() { return changeEventNumber; }
    public void setChangeEventNumber(String changeEventNumber) { this.changeEventNumber = changeEventNumber; }
    public void setBizBillId(Long bizBillId) { }
    public Boolean getBeforeChange() { return beforeChange; }
    public void setBeforeChange(Boolean beforeChange) { this.beforeChange = beforeChange; }
}
