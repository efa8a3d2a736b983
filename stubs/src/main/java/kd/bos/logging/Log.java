// Stand-in for the host platform: a logger; "{}" in a text is replaced by the next argument.
package kd.bos.logging;

public interface Log {
    void info(String text, Object... args);

    void warn(String text, Object... args);

    void error(String text, Object... args);

    void error(Throwable error);
}
