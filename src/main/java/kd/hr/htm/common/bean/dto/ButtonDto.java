package kd.hr.htm.common.bean.dto;

import java.io.Serializable;

/**
 * A toolbar button sent to the client: item key, operation key and caption.
 */
public class ButtonDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;
    private final String operationKey;
    private final String name;

    public ButtonDto(String key, String operationKey, String name) {
        this.key = key;
        this.operationKey = operationKey;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public String getName() {
        return name;
    }
}
