package kd.hr.htm.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Kinds of quit activity, in display order. Message templates are numbered
 * {@code htm_<type>_trigger}, {@code htm_<type>_transfer} and {@code htm_<type>_reject}.
 */
public enum ActivityTypeEnum {
    COOP("coop", "htm_coophandle", "coopstatus", "activitystatus"),
    INTERVIEW("interview", "htm_interviewhandle", "interviewstatus", "interviewstatus"),
    CERTIFY("certify", "htm_certifymange", "quitapply.certissuestatus", "certissuestatus"),
    FILETRANSLETTER("filetransletter", "htm_filetransletterhandle", "filetranstatus", "filetranstatus"),
    ADMINTROLETTER("admintroletter", "htm_admintroletter", "quitapply.admintrostatus", "admintrostatus");

    /** Keyed by {@link #getType()}. */
    public static final Map<String, ActivityTypeEnum> TYPE_CACHE = Collections.unmodifiableMap(
            Arrays.stream(values()).collect(Collectors.toMap(ActivityTypeEnum::getType, Function.identity())));

    private final String type;
    private final String page;
    private final String statusNumber;
    private final String applyStatusNumber;

    ActivityTypeEnum(String type, String page, String statusNumber, String applyStatusNumber) {
        this.type = type;
        this.page = page;
        this.statusNumber = statusNumber;
        this.applyStatusNumber = applyStatusNumber;
    }

    public String getType() {
        return type;
    }

    /** The activity's form, used for permission checks. */
    public String getPage() {
        return page;
    }

    /** Template of the message sent when the activity is triggered. */
    public String getMsgTemplateNumber() {
        return "htm_" + type + "_trigger";
    }

    /** Status field on the activity bill; null for an unknown type. */
    public static String getStatusNumber(String type) {
        ActivityTypeEnum e = TYPE_CACHE.get(type);
        return e == null ? null : e.statusNumber;
    }

    /** Status field of this activity on the quit apply; null for an unknown type. */
    public static String getApplyStatusNumber(String type) {
        ActivityTypeEnum e = TYPE_CACHE.get(type);
        return e == null ? null : e.applyStatusNumber;
    }

    public static String getTransferTemplateNum(String type) {
        return TYPE_CACHE.containsKey(type) ? "htm_" + type + "_transfer" : null;
    }

    public static String getRejectTemplateNum(String type) {
        return TYPE_CACHE.containsKey(type) ? "htm_" + type + "_reject" : null;
    }
}
