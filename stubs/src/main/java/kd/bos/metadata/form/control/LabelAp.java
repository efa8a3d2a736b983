// Stand-in for the host platform: the layout of a label on a form.
package kd.bos.metadata.form.control;

public class LabelAp extends ControlAp {
    public void setBackColor(String backColor) {
        props.put("backColor", backColor);
    }

    public void setForeColor(String foreColor) {
        props.put("foreColor", foreColor);
    }

    public void setHeight(String height) {
        props.put("height", height);
    }

    public void setClickable(boolean clickable) {
        props.put("clickable", clickable);
    }
}
