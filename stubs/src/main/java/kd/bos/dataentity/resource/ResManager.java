// Stand-in for the host platform: texts are returned in the language they are written in.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    /** Gives the text; it is formatted with MessageFormat only when arguments are given. */
    public static String loadKDString(String text, String key, String resource, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String key, String resource) {
        return new LocaleString(text);
    }
}
