// Stand-in for the host platform: the layout of a control on a form; createControl gives what the client draws.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ControlAp {
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public void setId(String id) {
        props.put("id", id);
    }

    public void setKey(String key) {
        props.put("key", key);
    }

    public void setName(LocaleString name) {
        props.put("name", name == null ? null : name.toString());
    }

    public void setWidth(LocaleString width) {
        props.put("width", width == null ? null : width.toString());
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("type", getClass().getSimpleName());
        control.putAll(props);
        return control;
    }
}
