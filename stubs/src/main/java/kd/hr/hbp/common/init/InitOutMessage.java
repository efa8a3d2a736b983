// Stand-in for the host platform: the outcome of one middle-table row of a data-init run.
package kd.hr.hbp.common.init;

public class InitOutMessage {

    private final boolean success;
    private final String message;

    public InitOutMessage(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
