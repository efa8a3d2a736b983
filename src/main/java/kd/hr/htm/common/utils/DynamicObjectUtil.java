package kd.hr.htm.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * Helpers over data objects.
 */
public final class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /** The ids of the objects, in order. */
    public static List<Long> getIdByDynamicObject(DynamicObject[] dys) {
        List<Long> ids = new ArrayList<>(dys.length);
        for (DynamicObject dy : dys) {
            ids.add(dy.getLong("id"));
        }
        return ids;
    }

    /**
     * (TRUE, "") when every field has a value; otherwise (FALSE, a message naming the empty fields).
     * A reference without a row or with id 0 counts as empty.
     */
    public static Tuple<Boolean, String> mustInputValidate(DynamicObject dy, Set<String> fields) {
        List<String> emptyFields = new ArrayList<>();
        for (String field : fields) {
            Object value = dy.get(field);
            if (ObjectUtils.isEmpty(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value)) {
                emptyFields.add(field);
            }
        }
        if (emptyFields.isEmpty()) {
            return Tuple.create(Boolean.TRUE, "");
        }
        return Tuple.create(Boolean.FALSE, ResManager.loadKDString("请填写必录字段：{0}。", "DynamicObjectUtil_0",
                "hr-htm-common", String.join(", ", emptyFields)));
    }

    /** The boid of a history version; null for null. */
    public static Long getBoid(DynamicObject historyBaseData) {
        return historyBaseData == null ? null : historyBaseData.getLong("boid");
    }
}
