// Stand-in for the host platform: flat queries over the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** Flat rows keyed by the select strings as written; a reference gives its id. */
    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters) {
        DynamicObjectType flat = new DynamicObjectType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection(flat, null);
        for (DynamicObject row : MemoryStore.query(entityName, fields, filters, null, -1)) {
            DynamicObject flatRow = result.addNew();
            for (String field : fields.split(",")) {
                Object value = row.get(field.trim());
                flatRow.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return result;
    }
}
