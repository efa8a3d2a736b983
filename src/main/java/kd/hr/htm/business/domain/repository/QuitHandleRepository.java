/*
 * Singleton repository for the htm_quithandle entity that queries rows through an
 * HRBaseServiceHelper and saves arrays of rows back through the same helper.
 */
package kd.hr.htm.business.domain.repository;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class QuitHandleRepository {
    HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("htm_quithandle");

    private static final QuitHandleRepository QUITHANDLE_REPOSITORY = new QuitHandleRepository();

    public static QuitHandleRepository getInstance() {
        return QUITHANDLE_REPOSITORY;
    }

    /**
     * 查询离职办理列表
     *
     * @param fields  查询列
     * @param filters 过滤条件
     * @return 办理动态对象集合
     */

    public DynamicObjectCollection query(String fields, QFilter[] filters) {
        DynamicObject[] dynamicObjects = SERVICE_HELPER.query(fields, filters);
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        // Copies the returned array into a new collection in the same order, so callers get a
        // collection rather than an array; an empty array yields an empty collection.
        dynamicObjectCollection.addAll(Arrays.stream(dynamicObjects).collect(Collectors.toList()));
        return dynamicObjectCollection;
    }


    /**
     * Saves the whole array in one call to the helper.
     */
    public void batchSave(DynamicObject[] dys) {
        SERVICE_HELPER.save(dys);
    }


}
