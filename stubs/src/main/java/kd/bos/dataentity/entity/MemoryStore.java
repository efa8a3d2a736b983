// Stand-in for the host platform: the database, held in memory; one store per entity, shared by the names that are one bill.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {

    private static final Map<String, Map<Long, DynamicObject>> STORES = new HashMap<>();
    private static final AtomicLong LAST_ID = new AtomicLong(100_000L);

    private MemoryStore() {
    }

    /**
     * Copies of the rows of the entity's store that pass every filter (null filters are skipped), typed as
     * the entity, holding the id and the selected properties (all when fields is blank); orderBy such as
     * "coopstatus asc,modifytime desc"; limit -1 for all.
     */
    public static synchronized DynamicObject[] query(String entity, String fields, QFilter[] filters, String orderBy, int limit) {
        List<DynamicObject> hits = new ArrayList<>();
        for (DynamicObject row : rows(entity).values()) {
            if (matches(row, filters)) {
                hits.add(row);
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            hits.sort(ordering(orderBy));
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        Set<String> keep = selected(fields);
        return hits.stream().limit(limit < 0 ? Long.MAX_VALUE : limit).map(row -> row.copy(type, keep)).toArray(DynamicObject[]::new);
    }

    public static synchronized int count(String entity, QFilter[] filters) {
        return (int) rows(entity).values().stream().filter(row -> matches(row, filters)).count();
    }

    /**
     * Stores the object under its own entity. A new object (no id) gets an id, written back into it;
     * an existing row takes every property the object holds. An update leaves missing rows missing.
     */
    public static synchronized void save(DynamicObject object, boolean insert) {
        Map<Long, DynamicObject> rows = rows(object.getDataEntityType().getName());
        Long id = toLong(object.getPkValue());
        if (id == null || id == 0L) {
            if (!insert) {
                return;
            }
            id = LAST_ID.incrementAndGet();
            object.set("id", id);
        }
        LAST_ID.accumulateAndGet(id, Math::max);
        DynamicObject row = rows.get(id);
        if (row == null && !insert) {
            return;
        }
        if (row == null) {
            row = object.copy(object.getDataEntityType(), Set.of());
            rows.put(id, row);
        }
        object.mergeInto(row);
        row.set("id", id);
    }

    /** Empties every store. */
    public static synchronized void clear() {
        STORES.clear();
    }

    /** A copy of the entity's stored row with this id, or null. */
    static synchronized DynamicObject find(String entity, Object id) {
        DynamicObject row = rows(entity).get(toLong(id));
        return row == null ? null : row.copy(row.getDataEntityType(), null);
    }

    /**
     * Compares a stored value with a filter value or another stored value: rows by their id,
     * multilingual texts by their text, Boolean against "1"/"0"/"true", numbers and numeric strings by
     * value, dates by time, anything else by its text; null comes first.
     */
    public static int compare(Object left, Object right) {
        Object a = DynamicObject.plain(left);
        Object b = DynamicObject.plain(right);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = toDecimal(a);
        BigDecimal y = toDecimal(b);
        return x != null && y != null ? x.compareTo(y) : a.toString().compareTo(b.toString());
    }

    private static Map<Long, DynamicObject> rows(String entity) {
        return STORES.computeIfAbsent(EntityMetadataCache.getStoreName(entity), name -> new LinkedHashMap<>());
    }

    private static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Comparator<DynamicObject> ordering(String orderBy) {
        Comparator<DynamicObject> ordering = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> byField = (a, b) -> compare(a.get(words[0]), b.get(words[0]));
            ordering = ordering.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byField.reversed() : byField);
        }
        return ordering;
    }

    /** The properties a select string keeps: the first step of every path, plus the id. */
    private static Set<String> selected(String fields) {
        if (fields == null || fields.isBlank()) {
            return null;
        }
        Set<String> keep = new HashSet<>();
        keep.add("id");
        for (String field : fields.split(",")) {
            String head = field.trim().split("\\.")[0];
            keep.add(head);
            if (head.endsWith("_id")) {
                keep.add(head.substring(0, head.length() - 3));
            }
        }
        return keep;
    }

    private static Long toLong(Object id) {
        BigDecimal value = toDecimal(DynamicObject.plain(id));
        return value == null ? null : value.longValue();
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof Number || value instanceof String) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        BigDecimal number = toDecimal(value);
        return number != null ? number.signum() != 0 : "true".equalsIgnoreCase(value.toString());
    }
}
