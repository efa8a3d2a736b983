// Stand-in for the host platform: a multilingual text; toString gives the current language's text.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
