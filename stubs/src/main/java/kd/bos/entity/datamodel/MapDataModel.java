// Stand-in for the host platform: a form's data held in a map, for the host's part.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

public class MapDataModel implements IBillModel {
    private final Object pkValue;
    private final Map<String, Object> values;

    public MapDataModel(Object pkValue, Map<String, Object> values) {
        this.pkValue = pkValue;
        this.values = new HashMap<>(values);
    }

    @Override
    public Object getValue(String key) {
        return values.get(key);
    }

    @Override
    public Object getPKValue() {
        return pkValue;
    }
}
