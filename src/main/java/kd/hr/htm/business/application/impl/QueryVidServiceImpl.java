/*
 * Resolves the version id (vid) of an administrative org, standard position, position or job as it
 * stood on a given day, caching each answer in an app cache shared across instances. Every method
 * follows the same order: null input returns 0L; otherwise it looks up a cache key built from the
 * yyyyMMdd day and the id. On a miss it calls the matching remote query through the external
 * service, then stores the result, with 0L standing for nothing found. The remote response shapes
 * differ per type, so each method unpacks its own.
 */
package kd.hr.htm.business.application.impl;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.htm.business.application.IHrmpExternalService;
import kd.hr.htm.business.application.IQueryVidService;

public class QueryVidServiceImpl implements IQueryVidService {

    private static final Log LOGGER = LogFactory.getLog(QueryVidServiceImpl.class);

    final static String DATE_FORMAT = "yyyyMMdd";

    /**
     * Both handles are created once, when the class loads, and are shared by every instance and
     * call.
     */
    static IHRAppCache ihrAppCache;

    static IHrmpExternalService hrmpService;

    static {
        ihrAppCache = HRAppCache.get("kd.hr.htm.business.application.IQueryVidService");
        hrmpService = IHrmpExternalService.getInstance();
    }

    @Override
    public Long queryOrgVid(Long boid, Date effectDate) {

        LOGGER.info("###QueryVidServiceImpl.queryOrgVid, boid:{},effectDate:{}", boid, effectDate);
        // A null id or date returns 0L without touching the cache or the remote service.
        if (Objects.isNull(boid) || Objects.isNull(effectDate)) {
            return 0L;
        }
        String formatDate = HRDateTimeUtils.format(effectDate, DATE_FORMAT);
        // Times on the same day share an entry: id 100 at any hour of one day maps to
        // key:org:<that day>:100.
        String orgCacheKey = HRStringUtils.format("key:org:{}:{}", formatDate, boid);
        Long vid = ihrAppCache.get(orgCacheKey, Long.class);
        // A cached 0L is also non-null, so an earlier miss is returned without another remote
        // call.
        if (Objects.nonNull(vid)) {
            return vid;
        }
        // 查询行政组织历史数据vid
        Map<String, Map<String, Object>> adminOrgMap = hrmpService.invokeAdminOrgInfoQuery(Collections.singletonList(boid), effectDate);
        // The org reply is keyed by the id as a string; a missing entry leaves vid null.
        Map<String, Object> deptMapInfo = adminOrgMap.get(boid.toString());
        if (Objects.nonNull(deptMapInfo)) {
            vid = (Long) deptMapInfo.get("vid");
        }
        // The cache gets 0L when vid is null, while this call returns vid itself.
        ihrAppCache.put(orgCacheKey, Optional.ofNullable(vid).orElseGet(() -> 0L));
        return vid;
    }

    @Override
    public Long queryStdPositionVid(Long boid, Date effectDate) {

        LOGGER.info("###QueryVidServiceImpl.queryStdPositionVid, boid:{},effectDate:{}", boid, effectDate);
        if (Objects.isNull(boid) || Objects.isNull(effectDate)) {
            return 0L;
        }
        String formatDate = HRDateTimeUtils.format(effectDate, DATE_FORMAT);
        String stdPositionCacheKey = HRStringUtils.format("key:stdposition:{}:{}", formatDate, boid);
        Long vid = ihrAppCache.get(stdPositionCacheKey, Long.class);
        if (Objects.nonNull(vid)) {
            return vid;
        }
        // 查询标准岗位历史数据vid
        Map<String, Object> invokeResult = hrmpService.invokeQueryStandardPosition(Collections.singletonList(boid), effectDate);
        // Only a code of "200" is read. Here data is a list, and the first row's id is taken as
        // the vid.
        if ("200".equals(invokeResult.get("code").toString())) {
            @SuppressWarnings("unchecked")
            List<Object> hisDataList = (List<Object>) invokeResult.get("data");
            if (HRCollUtil.isNotEmpty(hisDataList)) {
                Map hisData = (Map) hisDataList.get(0);
                vid = (Long) hisData.get("id");
            }
        }
        ihrAppCache.put(stdPositionCacheKey, Optional.ofNullable(vid).orElseGet(() -> 0L));
        return vid;
    }

    @Override
    public Long queryPositionVid(Long boid, Date effectDate) {

        LOGGER.info("###QueryVidServiceImpl.queryPositionVid, boid:{},effectDate:{}", boid, effectDate);
        if (Objects.isNull(boid) || Objects.isNull(effectDate)) {
            return 0L;
        }
        String formatDate = HRDateTimeUtils.format(effectDate, DATE_FORMAT);
        String positionCacheKey = HRStringUtils.format("key:position:{}:{}", formatDate, boid);
        Long vid = ihrAppCache.get(positionCacheKey, Long.class);
        if (Objects.nonNull(vid)) {
            return vid;
        }
        // 查询岗位历史数据vid
        Map<String, Object> invokeResult = hrmpService.invokeQueryPositionHis(Collections.singletonList(boid), effectDate);
        // Here data is a map whose hisdata list holds the history rows, and the first row's id is
        // the vid.
        if ("200".equals(invokeResult.get("code").toString())) {
            @SuppressWarnings("unchecked")
            Map<String, Object> dataMap = (Map<String, Object>) invokeResult.get("data");
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> hisDataList = (List<Map<String, Object>>) dataMap.get("hisdata");
            if (HRCollUtil.isNotEmpty(hisDataList)) {
                Map hisData = hisDataList.get(0);
                vid = (Long) hisData.get("id");
            }
        }
        ihrAppCache.put(positionCacheKey, Optional.ofNullable(vid).orElseGet(() -> 0L));
        return vid;
    }

    @Override
    public Long queryJobVid(Long boid, Date effectDate) {

        LOGGER.info("###QueryVidServiceImpl.queryJobVid, boid:{},effectDate:{}", boid, effectDate);
        if (Objects.isNull(boid) || Objects.isNull(effectDate)) {
            return 0L;
        }
        String formatDate = HRDateTimeUtils.format(effectDate, DATE_FORMAT);
        String jobCacheKey = HRStringUtils.format("key:job:{}:{}", formatDate, boid);
        Long vid = ihrAppCache.get(jobCacheKey, Long.class);
        if (Objects.nonNull(vid)) {
            return vid;
        }
        // 查询职位历史数据vid
        Map<String, Object> invokeResult = hrmpService.invokeSelectJobHisinfo(Collections.singletonList(boid), effectDate);
        // The job id is parsed from its text form, so an id returned as the string "123" yields
        // 123L. A null id gives 0L.
        if ("200".equals(invokeResult.get("code").toString())) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> hisDataList = (List<Map<String, Object>>) invokeResult.get("data");
            if (HRCollUtil.isNotEmpty(hisDataList)) {
                Map<String, Object> hisData = hisDataList.get(0);
                Object id = hisData.get("id");
                vid = Objects.nonNull(id) ? Long.parseLong(id.toString()) : 0L;
            }
        }
        ihrAppCache.put(jobCacheKey, Optional.ofNullable(vid).orElseGet(() -> 0L));
        return vid;
    }

}
