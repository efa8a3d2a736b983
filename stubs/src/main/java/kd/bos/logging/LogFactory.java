// Stand-in for the host platform: hands out loggers that drop info and print warnings and errors to stderr.
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        String name = type.getName();
        return new Log() {
            // Info messages are dropped in this stub, unlike the platform's logger, which records
            // them when its configured level allows info.
            public void info(String text, Object... args) {
            }

            public void warn(String text, Object... args) {
                print("WARN", name, text, args);
            }

            public void error(String text, Object... args) {
                print("ERROR", name, text, args);
            }

            public void error(Throwable error) {
                print("ERROR", name, String.valueOf(error), error);
            }
        };
    }

    private static void print(String level, String name, String text, Object... args) {
        StringBuilder line = new StringBuilder(level).append(' ').append(name).append(" - ");
        String rest = String.valueOf(text);
        int used = 0;
        for (int at; used < args.length && (at = rest.indexOf("{}")) >= 0; used++) {
            line.append(rest, 0, at).append(args[used]);
            rest = rest.substring(at + 2);
        }
        System.err.println(line.append(rest));
        if (args.length > 0 && args[args.length - 1] instanceof Throwable && used < args.length) {
            ((Throwable) args[args.length - 1]).printStackTrace();
        }
    }
}
