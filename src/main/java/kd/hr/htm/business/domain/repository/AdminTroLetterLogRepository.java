/*
 * Singleton wrapper over "htm_admintroletterlog" records, keyed to a letter by "troletterid".
 * getLastPrintDateAndPerson joins the newest log row with the person on the matching
 * "htm_admintroletter" record, which it reads through AdminTroLetterRepository.
 */
package kd.hr.htm.business.domain.repository;

import java.util.Date;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class AdminTroLetterLogRepository {
    /**
     * An instance field, but getInstance hands out one shared object, so all callers go through
     * this single helper.
     */
    private HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("htm_admintroletterlog");

    private static final AdminTroLetterLogRepository LOG_REPOSITORY = new AdminTroLetterLogRepository();

    public static AdminTroLetterLogRepository getInstance() {
        return LOG_REPOSITORY;
    }

    public void save(DynamicObject dy) {
        SERVICE_HELPER.saveOne(dy);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return SERVICE_HELPER.generateEmptyDynamicObject();
    }

    /**
     * 查询最近一条打印与操作人
     */
    public HashMap<String, String> getLastPrintDateAndPerson(Long pk) {
        // 先查询是否有开证记录
        QFilter filter = new QFilter("troletterid", QCP.equals, pk).and(QFilter.isNotNull("modifytime"));
        // Only rows with a modifytime count. They are sorted by createtime descending, so index 0
        // below is the newest log.
        DynamicObject[] adminTroLetterLog = SERVICE_HELPER.query("createtime,issuancetype", new QFilter[] {filter}, "createtime desc");
        // 如果没有开证记录，说明是第一次操作，直接开证
        if (adminTroLetterLog.length == 0) {
            return null;
        }
        // 否则就是有开证记录的，需要返回提示信息
        // 查询最近一次的记录
        DynamicObject adminTroLetter = AdminTroLetterRepository.getInstance().queryOne("person", pk);

        // The result holds "personname" from the letter's person, not from the log, plus
        // "logcreatetime" as yyyy-MM-dd and "issuancetype" from the newest log row.
        HashMap<String, String> map = new HashMap<>();
        Date date = adminTroLetterLog[0].getDate("createtime");
        DynamicObject person = adminTroLetter.getDynamicObject("person");
        map.put("personname", person.getString("name"));
        map.put("logcreatetime", HRDateTimeUtils.format(date, "yyyy-MM-dd"));
        map.put("issuancetype", adminTroLetterLog[0].getString("issuancetype"));
        return map;
    }
    
    /**
     * Returns every log of one letter, newest first, with the caller's field list.
     */
    public DynamicObject[] query(String fields, Long troLetterId) {
        return SERVICE_HELPER.query(fields, new QFilter[] {new QFilter("troletterid", QCP.equals, troLetterId)},
                "createtime desc");
    }

    public DynamicObject[] query(String fields, QFilter[] qFilters, String orderBys) {
        return SERVICE_HELPER.query(fields, qFilters, orderBys);
    }
}
