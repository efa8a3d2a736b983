package kd.hr.htm.common.bean.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One activity of a quit apply as shown to the client: its status code, time
 * ("yyyy-MM-dd HH:mm"), name and handlers (maps with name, number, id).
 */
public class ActivityBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String status;
    private String time;
    private String name;
    private List<Map<String, String>> handler;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Map<String, String>> getHandler() {
        return handler;
    }

    public void setHandler(List<Map<String, String>> handler) {
        this.handler = handler;
    }
}
