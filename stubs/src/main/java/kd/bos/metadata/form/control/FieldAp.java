// Stand-in for the host platform: the layout of a field on a form.
package kd.bos.metadata.form.control;

public class FieldAp extends ControlAp {
    public void setFireUpdEvt(boolean fireUpdEvt) {
        props.put("fireUpdEvt", fireUpdEvt);
    }

    public void setFullLine(boolean fullLine) {
        props.put("fullLine", fullLine);
    }

    /** The statuses the field is locked in, e.g. "new,edit"; empty for none. */
    public void setLock(String lock) {
        props.put("lock", lock);
    }

    public void setMustInput(boolean mustInput) {
        props.put("mustInput", mustInput);
    }

    /** The kind of field, e.g. a field type's simple name. */
    public void setFieldType(String fieldType) {
        props.put("fieldType", fieldType);
    }

    /** The entity a base-data field refers to. */
    public void setBaseEntityId(String baseEntityId) {
        props.put("baseEntityId", baseEntityId);
    }
}
