// Stand-in for the host platform: entity types, built from the stand-in schema htm-schema.properties.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.dataentity.metadata.DynamicProperty;

public class EntityMetadataCache {

    private static final Properties SCHEMA = loadSchema();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** The type of an entity; an entity the schema does not name gets a type without properties. */
    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, name -> build(new MainEntityType(name)));
    }

    /** The entity whose store and fields the given entity name shares (itself unless the schema names one). */
    public static String getStoreName(String entityName) {
        String owner = entityName.contains(".") ? null : SCHEMA.getProperty(entityName);
        return owner == null ? entityName : owner.trim();
    }

    private static <T extends DynamicObjectType> T build(T type) {
        String prefix = getStoreName(type.getName()) + ".";
        for (String key : SCHEMA.stringPropertyNames()) {
            String field = key.startsWith(prefix) ? key.substring(prefix.length()) : "";
            if (field.isEmpty() || field.contains(".")) {
                continue;
            }
            String[] spec = SCHEMA.getProperty(key).trim().split("\\s+");
            String refEntity = spec.length > 1 ? spec[1] : null;
            DynamicObjectType rowType = null;
            if ("entry".equals(spec[0])) {
                rowType = build(new DynamicObjectType(key));
            } else if ("mulbasedata".equals(spec[0])) {
                rowType = new DynamicObjectType(key);
                rowType.addProperty(new DynamicProperty("fbasedataid", "ref", refEntity, null));
            }
            type.addProperty(new DynamicProperty(field, spec[0], refEntity, rowType));
        }
        return type;
    }

    private static Properties loadSchema() {
        Properties schema = new Properties();
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/htm-schema.properties")) {
            if (in != null) {
                schema.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return schema;
    }
}
