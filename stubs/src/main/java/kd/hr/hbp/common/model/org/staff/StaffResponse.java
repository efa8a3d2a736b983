// Stand-in for the host platform: a staffing service answer.
package kd.hr.hbp.common.model.org.staff;

public class StaffResponse<T> {

    private final boolean success;
    private final T data;

    public StaffResponse(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
