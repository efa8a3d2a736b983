package kd.hr.htm.common.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * Null and emptiness checks and JSON helpers.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * True for null, a blank char sequence, an empty collection, map or array, and a numeric zero
     * (an unset id).
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue() == 0;
        }
        return false;
    }

    public static boolean isCollectionEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** A Boolean as is, anything else parsed from its text ("true"); null is false. */
    public static boolean getBooleanValOfObject(Object obj) {
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        return obj != null && Boolean.parseBoolean(obj.toString().trim());
    }

    public static String toJSONString(Object obj) {
        return JSON.toJSONString(obj);
    }

    /** Parses a JSON array, e.g. "[1,2]", into a list of clazz. */
    public static <T> List<T> getObjectsFromJSONStr(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }
}
