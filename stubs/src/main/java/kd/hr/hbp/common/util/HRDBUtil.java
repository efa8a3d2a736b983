// Stand-in for the host platform: direct SQL. There is no database here: each statement is kept
// (route, SQL, parameters) so the host's part can read what was executed.
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.db.DBRoute;

public class HRDBUtil {

    public record Statement(DBRoute route, String sql, Object[] params) {
    }

    private static final List<Statement> EXECUTED = new CopyOnWriteArrayList<>();

    public static void execute(DBRoute route, String sql, Object[] params) {
        EXECUTED.add(new Statement(route, sql, params));
    }

    public static List<Statement> getExecuted() {
        return new ArrayList<>(EXECUTED);
    }

    public static void clear() {
        EXECUTED.clear();
    }
}
