// Stand-in for the host platform: one person's position as sent to the staffing (headcount) service.
package kd.hr.hbp.common.model.org.staff;

import java.util.Date;

/**
 * Holds one person's position ids and an update flag through plain getters and setters;
 * setLaborRelTypeId and setEffDate discard their argument.
 */
public class StaffQueryInParam {

    private boolean update;
    private Long personId;
    private Long depEmpId;
    private Long orgTeamId;
    private Long dutyWorkRoleId;
    private Long jobId;
    private Long jobLevelId;

    public boolean isUpdate() { return update; }
    public void setUpdate(boolean update) { this.update = update; }
    public Long getPersonId() { return personId; }
    public void setPersonId(Long personId) { this.personId = personId; }
    public Long getDepEmpId() { return depEmpId; }
    public void setDepEmpId(Long depEmpId) { this.depEmpId = depEmpId; }
    public Long getOrgTeamId() { return orgTeamId; }
    public void setOrgTeamId(Long orgTeamId) { this.orgTeamId = orgTeamId; }
    public Long getDutyWorkRoleId() { return dutyWorkRoleId; }
    public void setDutyWorkRoleId(Long dutyWorkRoleId) { this.dutyWorkRoleId = dutyWorkRoleId; }
    public Long getJobId() { return jobId; }
    public void setJobId(Long jobId) { this.jobId = jobId; }
    public Long getJobLevelId() { return jobLevelId; }
    public void setJobLevelId(Long jobLevelId) { this.jobLevelId = jobLevelId; }
    public void setLaborRelTypeId(Long laborRelTypeId) { }
    public void setEffDate(Date effDate) { }
}
