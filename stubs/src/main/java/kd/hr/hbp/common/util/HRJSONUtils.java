// Stand-in for the host platform: JSON helpers.
package kd.hr.hbp.common.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class HRJSONUtils {

    /** A JSON text, a map or a bean, as a map. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> convertJSONObjectToMap(Object json) {
        if (json == null) {
            return new HashMap<>();
        }
        if (json instanceof Map<?, ?> map) {
            return new HashMap<>((Map<String, Object>) map);
        }
        return JSON.parseObject(json instanceof String s ? s : JSON.toJSONString(json));
    }

    /** A Long, Integer or numeric String custom parameter as a Long (null when absent or blank). */
    public static Long getLongValOfCustomParam(Object value) {
        if (value instanceof Number n) {
            return n.longValue();
        }
        return value == null || value.toString().isBlank() ? null : Long.valueOf(value.toString().trim());
    }
}
