// Stand-in for the host platform: the data-init framework. The host's part hands a service the
// middle-table rows and the entity rows made from them (with the entity-row id -> middle-table ids
// mapping), then runs validate() and save(); getInitOutParam() holds the outcome per middle-table id.
// The stand-in holds no template default values.
package kd.hr.hbp.business.init;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.init.InitOutParam;

public abstract class AbstractInitDomainDataService {

    private List<Map<String, Object>> midRows = new ArrayList<>();
    private List<DynamicObject> data = new ArrayList<>();
    private Map<Long, HashSet<Long>> idmapping = new HashMap<>();
    private final InitOutParam initOutParam = new InitOutParam();

    public void setInitData(List<Map<String, Object>> midRows, List<DynamicObject> data, Map<Long, HashSet<Long>> idmapping) {
        this.midRows = new ArrayList<>(midRows);
        this.data = new ArrayList<>(data);
        this.idmapping = new HashMap<>(idmapping);
    }

    public abstract void validate();

    public abstract void save();

    /** {"data": middle-table rows (each with its "id")}. */
    protected Map<String, Object> getInfoWithMap() {
        Map<String, Object> info = new HashMap<>(2);
        info.put("data", midRows);
        return info;
    }

    /** {"data": the entity rows (a list the caller may change), "idmapping": entity-row id -> middle-table ids}. */
    protected Map<String, Object> getInfoWithDynamicObject() {
        Map<String, Object> info = new HashMap<>(4);
        info.put("data", data);
        info.put("idmapping", idmapping);
        return info;
    }

    /** Gives each row the template's default values; the stand-in has none, so the rows stay as they are. */
    protected void setInitDefalutValue(List<DynamicObject> rows) {
    }

    public InitOutParam getInitOutParam() {
        return initOutParam;
    }
}
