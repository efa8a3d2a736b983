// Stand-in for the host platform: how a form is opened.
package kd.bos.form;

public class OpenStyle {
    public void setShowType(ShowType showType) {
    }
}
