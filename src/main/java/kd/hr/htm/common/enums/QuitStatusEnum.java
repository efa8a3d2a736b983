/*
 * Maps the three stored quitstatus codes to constants. STATUS_CACHE finds a constant by its code.
 * getValue loads the localized display name from the hr-htm-common resource by resKey, with name
 * as the default text.
 */
package kd.hr.htm.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;

/**
 * quitstatus of the quit apply.
 */
public enum QuitStatusEnum {
    PENDING("0", "待离职", "QuitStatusEnum_0"),
    RESIGNED("1", "已离职", "QuitStatusEnum_1"),
    TERMINATED("2", "已终止离职", "QuitStatusEnum_2");

    /** Keyed by the stored code. */
    public static final Map<String, QuitStatusEnum> STATUS_CACHE = Collections.unmodifiableMap(
            Arrays.stream(values()).collect(Collectors.toMap(QuitStatusEnum::getStatus, Function.identity())));

    private final String status;
    private final String name;
    private final String resKey;

    /**
     * status must differ across constants, because Collectors.toMap in STATUS_CACHE throws
     * IllegalStateException on a duplicate key during class initialization.
     */
    QuitStatusEnum(String status, String name, String resKey) {
        this.status = status;
        this.name = name;
        this.resKey = resKey;
    }

    public String getStatus() {
        return status;
    }

    /** Display name. */
    public String getValue() {
        // The text is loaded on every call, not kept, so it follows the language of the request
        // making the call.
        return ResManager.loadKDString(name, resKey, "hr-htm-common");
    }
}
