// Stand-in for the host platform: a multilingual text holding the one language the stand-in speaks.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Objects;

public class LocaleString implements ILocaleString, Serializable {

    private static final long serialVersionUID = 1L;

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocaleString && Objects.equals(value, ((LocaleString) other).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
