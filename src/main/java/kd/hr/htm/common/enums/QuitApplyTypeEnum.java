package kd.hr.htm.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;

/**
 * applytype of the quit apply: {@link #getName()} is the stored code, {@link #getValue()} the
 * bill's entity number.
 */
public enum QuitApplyTypeEnum {
    APPLY("0", "htm_quitapply", "离职申请", "QuitApplyTypeEnum_0"),
    QUICK("1", "htm_quitapplyfast", "快速离职申请", "QuitApplyTypeEnum_1"),
    EMP("2", "htm_quitapplyemp", "员工离职申请", "QuitApplyTypeEnum_2");

    /** Keyed by the stored code. */
    public static final Map<String, QuitApplyTypeEnum> LOOKUP_MAP = Collections.unmodifiableMap(
            Arrays.stream(values()).collect(Collectors.toMap(QuitApplyTypeEnum::getName, Function.identity())));

    private final String name;
    private final String value;
    private final String description;
    private final String resKey;

    QuitApplyTypeEnum(String name, String value, String description, String resKey) {
        this.name = name;
        this.value = value;
        this.description = description;
        this.resKey = resKey;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /** Display name of the code; empty for an unknown code. */
    public static String getDescription(String name) {
        QuitApplyTypeEnum e = LOOKUP_MAP.get(name);
        return e == null ? "" : ResManager.loadKDString(e.description, e.resKey, "hr-htm-common");
    }
}
