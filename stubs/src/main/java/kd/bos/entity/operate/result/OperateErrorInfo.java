// Stand-in for the host platform: an error an operation met on one row.
package kd.bos.entity.operate.result;

import java.util.HashMap;
import java.util.Map;

public class OperateErrorInfo implements IOperateInfo {
    private final String errorCode;
    private final String message;
    private final Object pkValue;
    private final Map<String, String> errorCustInfos = new HashMap<>();

    public OperateErrorInfo(String errorCode, String message, Object pkValue) {
        this.errorCode = errorCode;
        this.message = message;
        this.pkValue = pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public Map<String, String> getErrorCustInfos() {
        return errorCustInfos;
    }
}
