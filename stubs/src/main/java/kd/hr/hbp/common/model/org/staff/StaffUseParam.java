// Stand-in for the host platform: a batch of staffing use entries.
package kd.hr.hbp.common.model.org.staff;

import java.util.List;

public class StaffUseParam {

    private List<StaffUseInParam> staffUseInParamList;

    public List<StaffUseInParam> getStaffUseInParamList() { return staffUseInParamList; }
    public void setStaffUseInParamList(List<StaffUseInParam> staffUseInParamList) { this.staffUseInParamList = staffUseInParamList; }
}
