// Stand-in for the host platform: reads and writes the rows of one entity in the in-memory store.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * Queries and loads give copies (arrays never null, single reads null when nothing matches). Writes go
 * to the store of the written object's own entity, whichever helper writes it.
 */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    /** Empties every store (for the host's part, between runs). */
    public static void clearAll() {
        MemoryStore.clear();
    }

    public DynamicObject queryOne(String fields, Object pk) {
        return queryOne(fields, new QFilter("id", QCP.equals, pk));
    }

    public DynamicObject queryOne(String fields, QFilter filter) {
        return queryOne(fields, new QFilter[] {filter});
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] rows = query(fields, filters, null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne("", filters);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return query(fields, filters, null, -1);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return query(fields, filters, orderBy, -1);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy, int limit) {
        return MemoryStore.query(entityName, fields, filters, orderBy, limit);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query("id", filters);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne("", filter);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return query("", new QFilter[] {new QFilter("id", QCP.in, pks)});
    }

    public int count(String entityName, QFilter[] filters) {
        return MemoryStore.count(entityName, filters);
    }

    public boolean isExists(QFilter[] filters) {
        return MemoryStore.count(entityName, filters) > 0;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public void saveOne(DynamicObject object) {
        MemoryStore.save(object, true);
    }

    public void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            MemoryStore.save(object, true);
        }
    }

    public void save(DynamicObjectCollection objects) {
        save(objects.toArray(new DynamicObject[0]));
    }

    public void updateOne(DynamicObject object) {
        MemoryStore.save(object, false);
    }

    public void updateDataOne(DynamicObject object) {
        updateOne(object);
    }

    public void update(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            updateOne(object);
        }
    }

    public void updateDatas(DynamicObject[] objects) {
        update(objects);
    }
}
