// Stand-in for the host platform: the staffing use found for one position (the module only passes it on).
package kd.hr.hbp.common.model.org.staff;

public class StaffQueryOutParam {
}
