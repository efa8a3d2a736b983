// Stand-in for the host platform: the layout of a field-set panel.
package kd.bos.metadata.form.container;

public class FieldsetPanelAp extends ContainerAp {
}
