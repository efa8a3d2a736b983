/*
 * Turns a billstatus letter from A to G into its localized label with a switch. Each label is
 * loaded from the hr-htm-common resource under its own key.
 */
package kd.hr.htm.common.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * Display names of status codes.
 */
public final class EnumValueUtils {

    private EnumValueUtils() {
    }

    /** Display name of a billstatus code; empty for an unknown code. */
    public static String getBillStatusValue(String billstatus) {
        // A switch on a null String throws NullPointerException, so null is caught first and
        // treated like an unknown code.
        if (billstatus == null) {
            return "";
        }
        switch (billstatus) {
            case "A":
                return ResManager.loadKDString("暂存", "EnumValueUtils_0", "hr-htm-common");
            case "B":
                return ResManager.loadKDString("已提交", "EnumValueUtils_1", "hr-htm-common");
            case "C":
                return ResManager.loadKDString("审批通过", "EnumValueUtils_2", "hr-htm-common");
            case "D":
                return ResManager.loadKDString("审批中", "EnumValueUtils_3", "hr-htm-common");
            case "E":
                return ResManager.loadKDString("已废弃", "EnumValueUtils_4", "hr-htm-common");
            case "F":
                return ResManager.loadKDString("已终止", "EnumValueUtils_5", "hr-htm-common");
            case "G":
                return ResManager.loadKDString("待重新提交", "EnumValueUtils_6", "hr-htm-common");
            // Any other code, such as a lowercase "a", yields empty text rather than an error.
            default:
                return "";
        }
    }
}
