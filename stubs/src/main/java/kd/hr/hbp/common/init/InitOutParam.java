// Stand-in for the host platform: the outcome of a data-init run, one message per middle-table id
// (a later message for the same id replaces the earlier one).
package kd.hr.hbp.common.init;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InitOutParam {

    private final Map<Long, InitOutMessage> data = new ConcurrentHashMap<>();

    public void addErrorMsg(Long id, String message) {
        data.put(id, new InitOutMessage(false, message));
    }

    public void addSuccessMsg(Long id, String number, String message) {
        data.put(id, new InitOutMessage(true, message));
    }

    public Map<Long, InitOutMessage> getData() {
        return data;
    }
}
