// Stand-in for the host platform: masks private values before a map is logged.
package kd.hr.hbp.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogPrivacyUtil {

    /** A copy of the map with the listed keys' values masked. */
    public static Object filterPrivacyProp(Map<String, Object> map, List<String> keys) {
        if (map == null) {
            return null;
        }
        Map<String, Object> copy = new HashMap<>(map);
        keys.forEach(key -> copy.computeIfPresent(key, (k, v) -> "***"));
        return copy;
    }
}
