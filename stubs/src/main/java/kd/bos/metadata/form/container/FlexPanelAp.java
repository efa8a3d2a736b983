// Stand-in for the host platform: the layout of a flex panel.
package kd.bos.metadata.form.container;

public class FlexPanelAp extends ContainerAp {
    public void setDirection(String direction) {
        props.put("direction", direction);
    }
}
