package kd.hr.htm.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;

/**
 * Status of a quit activity (the activity bill's status field and the quit apply's per-activity
 * status fields). PENDING sorts first.
 */
public enum ActivityStatusEnum {
    PENDING("0", "待处理", "ActivityStatusEnum_0"),
    FINISHED("1", "已完成", "ActivityStatusEnum_1"),
    TERMINATED("2", "已终止", "ActivityStatusEnum_2");

    /** Keyed by the stored code. */
    public static final Map<String, ActivityStatusEnum> STATUS_CACHE = Collections.unmodifiableMap(
            Arrays.stream(values()).collect(Collectors.toMap(ActivityStatusEnum::getStatus, Function.identity())));

    private final String status;
    private final String name;
    private final String resKey;

    ActivityStatusEnum(String status, String name, String resKey) {
        this.status = status;
        this.name = name;
        this.resKey = resKey;
    }

    public String getStatus() {
        return status;
    }

    /** Display name. */
    public String getValue() {
        return ResManager.loadKDString(name, resKey, "hr-htm-common");
    }
}
