// Stand-in for the host platform: a data object (a row of an entity), kept as a map of property values.
package kd.bos.dataentity.entity;

import java.beans.Transient;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.dataentity.metadata.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * A property the type declares as a reference holds an id or a row; reading through it
 * ({@code get("x")}, {@code get("x.y")}, {@code get("x_id")}) gives the referenced entity's stored row
 * (read from the store at read time), else the row it holds, else a row holding only the id.
 * Properties the type does not declare are plain values. Paths may go through any held row.
 */
public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** A new empty object of the type; its entries and multi-basedata properties start as empty collections. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties().values()) {
            if (property.isCollection()) {
                values.put(property.name(), property.isMulBasedata()
                        ? new MulBasedataDynamicObjectCollection(property.rowType(), this)
                        : new DynamicObjectCollection(property.rowType(), this));
            }
        }
    }

    private DynamicObject(DynamicObjectType type, Map<String, Object> values) {
        this.type = type;
        this.values.putAll(values);
    }

    @Transient
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name) || values.containsKey(name);
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperties().get(name);
        boolean locale = property != null && property.isLocale() && value instanceof String;
        values.put(name, locale ? new LocaleString((String) value) : value);
    }

    public Object get(String path) {
        if (values.containsKey(path)) {
            Object value = values.get(path);
            DynamicProperty property = type.getProperties().get(path);
            return property != null && property.isRef() ? resolve(property.refEntity(), value) : value;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return path.endsWith("_id") ? plain(get(path.substring(0, path.length() - 3))) : null;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object raw = values.get(head);
        if ("id".equals(rest) && raw != null && !(raw instanceof DynamicObject) && !(raw instanceof Collection)) {
            return raw;
        }
        Object ref = get(head);
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(rest) : null;
    }

    public DynamicObject getDynamicObject(String path) {
        Object value = get(path);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object value = get(path);
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : null;
    }

    public String getString(String path) {
        Object value = plain(get(path));
        return value == null ? null : value.toString();
    }

    public long getLong(String path) {
        Object value = plain(get(path));
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).isBlank()) {
            return Long.parseLong(((String) value).trim());
        }
        return Boolean.TRUE.equals(value) ? 1L : 0L;
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public boolean getBoolean(String path) {
        Object value = plain(get(path));
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0;
        }
        return value != null && ("1".equals(value) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String path) {
        Object value = get(path);
        return value instanceof Date ? (Date) value : null;
    }

    public ILocaleString getLocaleString(String path) {
        Object value = get(path);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return value == null ? null : new LocaleString(value.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    /** The id a value stands for: a row's pk, a multilingual value's text, else the value itself. */
    static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof ILocaleString ? value.toString() : value;
    }

    private static Object resolve(String entity, Object value) {
        if (value == null) {
            return null;
        }
        Object id = plain(value);
        DynamicObject stored = entity == null ? null : MemoryStore.find(entity, id);
        if (stored != null || value instanceof DynamicObject) {
            return stored != null ? stored : value;
        }
        DynamicObject idOnly = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        idOnly.values.put("id", id);
        return idOnly;
    }

    /** A deep copy typed as the given type, holding the given properties only (all when null). */
    DynamicObject copy(DynamicObjectType as, Set<String> keep) {
        DynamicObject copy = new DynamicObject(as, Map.of());
        values.forEach((name, value) -> {
            if (keep == null || keep.contains(name)) {
                copy.values.put(name, copyOf(value));
            }
        });
        return copy;
    }

    /** Writes every property this object holds into the target (an update merges, it does not replace). */
    void mergeInto(DynamicObject target) {
        values.forEach((name, value) -> target.values.put(name, copyOf(value)));
    }

    private static Object copyOf(Object value) {
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).copy();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy(((DynamicObject) value).type, null);
        }
        return value instanceof Date ? ((Date) value).clone() : value;
    }
}
