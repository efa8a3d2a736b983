// Stand-in for the host platform: the values a form keeps between requests.
package kd.bos.form;

public interface IPageCache {
    void put(String key, String value);

    String get(String key);

    void remove(String key);
}
