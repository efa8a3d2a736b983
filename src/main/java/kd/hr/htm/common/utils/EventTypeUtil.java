package kd.hr.htm.common.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * Names of work-calendar events.
 */
public final class EventTypeUtil {

    private EventTypeUtil() {
    }

    /**
     * A format pattern with one %s for the count, by event type ("0".."4" as in EventTypeEnum,
     * "5" contract end); "%s" for an unknown type.
     */
    public static String getNameByValue(String eventTypeValue) {
        if (eventTypeValue == null) {
            return "%s";
        }
        switch (eventTypeValue) {
            case "0":
                return ResManager.loadKDString("待离职%s人", "EventTypeUtil_0", "hr-htm-common");
            case "1":
                return ResManager.loadKDString("已离职%s人", "EventTypeUtil_1", "hr-htm-common");
            case "2":
                return ResManager.loadKDString("离职协作%s项", "EventTypeUtil_2", "hr-htm-common");
            case "3":
                return ResManager.loadKDString("离职访谈%s项", "EventTypeUtil_3", "hr-htm-common");
            case "4":
                return ResManager.loadKDString("离职证明%s项", "EventTypeUtil_4", "hr-htm-common");
            case "5":
                return ResManager.loadKDString("合同到期%s人", "EventTypeUtil_5", "hr-htm-common");
            default:
                return "%s";
        }
    }
}
