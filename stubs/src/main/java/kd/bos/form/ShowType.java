// Stand-in for the host platform: where a form is opened.
package kd.bos.form;

public enum ShowType {
    Modal
}
