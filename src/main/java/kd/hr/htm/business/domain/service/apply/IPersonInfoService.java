/*
 * Declares person lookups whose implementation comes from ServiceFactory: direct superiors per
 * depemp id, person card fields per person id, and primary employment records by employee number.
 */
package kd.hr.htm.business.domain.service.apply;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.htm.business.domain.service.ServiceFactory;

public interface IPersonInfoService {
    static IPersonInfoService getInstance() {
        return ServiceFactory.getService(IPersonInfoService.class);
    }

    /**
     * The result is keyed by Long, and each value is a list of field maps, so one id can map to
     * several superior entries.
     */
    Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> depempIds);

    /**
     * Returns a single flat list of field maps for all the given person ids, not grouped by id.
     */
    List<Map<String, Object>> getPersonCardFileds(List<Long> personIds);

    /**
     * @description
     * <p>根据员工号查询员工主要任职记录</p>
     * @param empNumbers 员工号集合
     * @return kd.bos.dataentity.entity.DynamicObject[] 员工主要任职记录
     */
    DynamicObject[] listPrimaryErmanFilesByEmpnumber(List<String> empNumbers);

    /**
     * @description
     * <p>根据员工号查询最晚的员工主要任职记录</p>
     * @param empNumbers 员工号集合
     * @return kd.bos.dataentity.entity.DynamicObject[] 最晚员工主要任职记录
     */
    DynamicObject[] listPrimaryErmanFilesByEmpnumbers(List<String> empNumbers);

}
