// Stand-in for the host platform: HR base-data settings; the host's part sets whether the HR
// shared service is switched on (off until set).
package kd.hr.hbp.business.util;

public class HRBaseDataConfigUtil {

    private static volatile boolean openhrssc;

    public static boolean getOpenhrssc() {
        return openhrssc;
    }

    public static void setOpenhrssc(boolean open) {
        openhrssc = open;
    }
}
