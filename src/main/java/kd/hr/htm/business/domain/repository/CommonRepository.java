/*
 * Static lookups against any entity by id, id list, filters or "number", each building a fresh
 * HRBaseServiceHelper for the entity named in the call. When the field list is empty according to
 * HRStringUtils.isEmpty, the id, id-list, filter and number lookups load whole objects; otherwise
 * they fetch only the listed fields. QuitShareServiceImpl relies on both paths: it passes an empty
 * list to read arbitrary activity fields and names the fields for "bos_formmeta".
 */
package kd.hr.htm.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 通用的通过filter/id进行查询的
 */
public class CommonRepository {

  /**
   * 通过主键查询动态对象，未指定字段时加载完整对象
   *
   * @param entityName 实体名
   * @param selectProperties 查询出的字段，英文逗号分隔
   * @param pk 主键
   * @return 动态对象
   */
  public static DynamicObject queryDynamicObjectByPk(String entityName, String selectProperties, Object pk) {
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
    if (HRStringUtils.isEmpty(selectProperties)) {
      // Full load by id, so any field of the entity can be read afterwards.
      return serviceHelper.loadDynamicObject(new QFilter("id", QCP.equals, pk));
    } else {
      return serviceHelper.queryOne(selectProperties, new QFilter[] {new QFilter("id", QCP.equals, pk)});
    }
  }

  public static DynamicObject[] queryDynamicObjectByPks(String entityName, String selectProperties, Object... pks) {
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
    if (HRStringUtils.isEmpty(selectProperties)) {
      // The keys go straight to the array loader without an explicit id filter.
      return serviceHelper.loadDynamicObjectArray(pks);
    } else {
      // One IN query returns all the requested records with only the listed fields.
      return serviceHelper.query(selectProperties, new QFilter[] {new QFilter("id", QCP.in, pks)});
    }
  }

  public static DynamicObject[] queryDynamicObjects(String entityName, String selectProperties, QFilter... qFilters) {
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
    if (HRStringUtils.isEmpty(selectProperties)) {
      // Same full-load choice as by-pk, driven by the caller's filters instead of keys.
      return serviceHelper.loadDynamicObjectArray(qFilters);
    } else {
      return serviceHelper.query(selectProperties, qFilters);
    }
  }

  /**
   * 通过filter查询动态对象
   *
   * @param entityName   实体名
   * @param selectProperties 查询字段名
   * @param qFilters    过滤器
   * @param orderBy     排序
   * @param limit 查询条数
   * @return 动态对象集合
   */
  public static DynamicObject[] queryDynamicObjectByFilters(
      String entityName, String selectProperties, QFilter[] qFilters, String orderBy, int limit) {
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
    // Unlike the other methods there is no full-load branch; the field list, sort order and row
    // limit go straight to query.
    return serviceHelper.query(selectProperties, qFilters, orderBy, limit);
  }

  public static DynamicObject queryDynamicObjectByNumber(String entityName, String selectProperties, Object number) {
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
    // Same split as queryDynamicObjectByPk, but matched on the "number" field instead of "id".
    if (HRStringUtils.isEmpty(selectProperties)) {
      return serviceHelper.loadDynamicObject(new QFilter("number", QCP.equals, number));
    } else {
      return serviceHelper.queryOne(selectProperties, new QFilter[]{new QFilter("number", QCP.equals, number)});
    }
  }
}
