// Stand-in for the host platform: a query condition, evaluated in memory against stored rows.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;

/**
 * A condition "property cp value" followed by (and|or, filter) pairs; {@link #and} and {@link #or}
 * append to this filter and return it. It is evaluated as a left-to-right fold over those pairs, each
 * added filter being one group.
 */
public class QFilter {

    private static final String NOT_NULL = "is not null";

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, NOT_NULL, null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the row passes this filter; a path through a collection passes when any of its rows does. */
    public boolean test(DynamicObject row) {
        boolean result = false;
        for (Object found : values(row, property)) {
            result |= compares(found);
        }
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean compares(Object found) {
        switch (cp) {
            case "=":
                return same(found, value);
            // In this stub a row whose field is null passes != and not in whenever the compared
            // value is neither null nor empty, because same then gives false and the negation
            // gives true. The platform's filter runs as SQL, where any comparison with NULL is
            // unknown, so it leaves such a row out.
            case "!=":
            case "<>":
                return !same(found, value);
            case "in":
                return items(value).stream().anyMatch(item -> same(found, item));
            case "not in":
                return items(value).stream().noneMatch(item -> same(found, item));
            case NOT_NULL:
                return found != null;
            default:
                if (found == null || value == null) {
                    return false;
                }
                int order = MemoryStore.compare(found, value);
                return cp.equals("<") ? order < 0 : cp.equals("<=") ? order <= 0 : cp.equals(">") ? order > 0
                        : cp.equals(">=") && order >= 0;
        }
    }

    /** Equality as the callers use it: "" matches unset or blank, null matches null only. */
    private static boolean same(Object found, Object expected) {
        if (expected == null || found == null) {
            return found == null && (expected == null || "".equals(expected));
        }
        if ("".equals(expected)) {
            return found.toString().isBlank();
        }
        return MemoryStore.compare(found, expected) == 0;
    }

    private static List<Object> values(DynamicObject row, String path) {
        List<Object> found = new ArrayList<>();
        int dot = path.indexOf('.');
        Object head = dot < 0 ? null : row.get(path.substring(0, dot));
        if (head instanceof Collection || head instanceof DynamicObject) {
            for (Object item : head instanceof Collection ? (Collection<?>) head : List.of(head)) {
                if (item instanceof DynamicObject) {
                    found.addAll(values((DynamicObject) item, path.substring(dot + 1)));
                }
            }
            return found;
        }
        Object value = row.get(path);
        if (value instanceof Collection) {
            found.addAll((Collection<?>) value);
        } else {
            found.add(value);
        }
        return found;
    }

    private static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    @Override
    public String toString() {
        Object shown = value != null && value.getClass().isArray() ? items(value) : value;
        StringBuilder text = new StringBuilder("(" + property + " " + cp + " " + shown);
        nests.forEach(nest -> text.append(' ').append(nest[0]).append(' ').append(nest[1]));
        return text.append(')').toString();
    }
}
