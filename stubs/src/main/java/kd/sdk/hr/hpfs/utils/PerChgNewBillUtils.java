// Stand-in for the host platform: the person-change template of a bill. Template fields of an
// entry are named prefix + source field ("b_d_org" holds the position relation's "org"); the
// "tid" field holds the id of the relation's depemp. Filling the bill's other template fields is
// template configuration the stand-in has none of, so those methods leave the bill as it is.
package kd.sdk.hr.hpfs.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class PerChgNewBillUtils {

    private static final String DEPEMP_PREFIX = "b_d_";

    public static void setEntryAndBillFields(DynamicObject bill) {
    }

    public static void setEntryFields(DynamicObject bill) {
    }

    public static void setMainBillTplField(DynamicObject bill, List<String> entryKeys, Object tplFields) {
    }

    /** The fields of each entry's rows, by entry key. */
    public static Map<String, List<String>> getEntryAndFieldMap(DynamicObject bill, List<String> entryKeys) {
        Map<String, List<String>> entryFields = new HashMap<>();
        entryKeys.forEach(key -> entryFields.put(key,
                List.copyOf(bill.getDynamicObjectCollection(key).getDynamicObjectType().getProperties().keySet())));
        return entryFields;
    }

    /** The depemp entry's template fields with the position relation's values. */
    public static Map<String, Object> getDepEmpFieldAndValue(List<String> fields, DynamicObject empPos) {
        Map<String, Object> values = new HashMap<>();
        for (String field : fields) {
            String source = field.startsWith(DEPEMP_PREFIX) ? field.substring(DEPEMP_PREFIX.length()) : null;
            if ("tid".equals(source)) {
                values.put(field, empPos.getLong("depemp.id"));
            } else if (source != null && empPos.containsProperty(source)) {
                values.put(field, empPos.get(source));
            }
        }
        return values;
    }
}
