/*
 * Minimal contract for repositories that save a batch of records and create blank ones.
 */
package kd.hr.htm.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDomainRepository {
    void save(DynamicObjectCollection dys);
    DynamicObject generateEmptyDynamicObject();
}
