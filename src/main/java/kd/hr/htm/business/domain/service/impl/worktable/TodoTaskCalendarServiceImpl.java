/*
 * Records quit-related events into a calendar store and reads them back as a per-day map for the
 * work table. Each record method creates a calendar object, sets its event type, copies the date,
 * bill id and both org references from a source bill, and saves it. The coop, interview and
 * certify variants first load their activity bill by id. The read path builds one map keyed by
 * yyyy-MM-dd. It fills that map first from stored calendar records, grouped by date and type, and
 * then appends one contract-expiry entry per date from quit applications. Each entry is a flat
 * string map holding a title, a description built from follow-up queries, and a list link, and org
 * scoping comes from the params or from the user's permitted orgs.
 */
package kd.hr.htm.business.domain.service.impl.worktable;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.htm.business.domain.repository.CalendarRepository;
import kd.hr.htm.business.domain.repository.CertifyRepository;
import kd.hr.htm.business.domain.repository.CoopHandleRepository;
import kd.hr.htm.business.domain.repository.InterviewRepository;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.worktable.ITodoTaskCalendarService;
import kd.hr.htm.common.enums.EventTypeEnum;
import kd.hr.htm.common.utils.EventTypeUtil;
import kd.hr.htm.common.utils.ObjectUtils;

/**
 * Has no instance fields; all data comes from repository singletons, permission helpers and the
 * current request context.
 */
public class TodoTaskCalendarServiceImpl implements ITodoTaskCalendarService {
    private static final Log LOGGER = LogFactory.getLog(TodoTaskCalendarServiceImpl.class);

    /**
     * Fields loaded from quit applications for quit-event descriptions, which print only the name
     * and person number of each row.
     */
    private static final String QUITBILL_SELECT_FIELDS = "name,dephis,contractenddate,personnumber";

    /**
     * Loads an activity bill together with the org and admin-org references of its linked quit
     * application; recordCommonProperty then reads them through these same dotted paths.
     */
    private static final String ACTIVITY_QUERY_SELECT_FIELDS = "quitapply.org,quitapply.baffiliateadminorg";
    /**
     * For each activity bill, loads the linked person's name and number plus the activity's own
     * name, as read by the coop, interview and certify descriptions.
     */
    private static final String ACTIVITY_SELECT_FIELDS = "quitapply.name,quitapply.personnumber,activity.name";

    /**
     * 新建离职数据，记录日历事件
     * @param quitApply 离职申请单数据
     */
    @Override
    public void recordQuitApplyEvent(DynamicObject quitApply) {
        // The event type is set here because recordCommonProperty only copies date, bill id and
        // orgs; when the source bill is null, that helper sets nothing and the object is still
        // saved on the next step.
        DynamicObject eventObject = CalendarRepository.getInstance().generateDy();
        eventObject.set("eventtype", EventTypeEnum.APPLY_QUIT.getValue());
        // The quit application is its own source, so its org fields are read directly and its id
        // becomes the event's billid.
        recordCommonProperty(eventObject, quitApply, "org", "baffiliateadminorg");
        CalendarRepository.getInstance().saveOneEvent(eventObject);
    }


    /**
     * 离职生效记录日历事件
     * @param quitApply 离职申请单数据
     */
    @Override
    public void recordEffectQuitEvent(DynamicObject quitApply) {
        DynamicObject eventObject = CalendarRepository.getInstance().generateDy();
        // Same flow as recordQuitApplyEvent, with only the type differing; the event date is the
        // moment of this call, not any date read from the bill.
        eventObject.set("eventtype", EventTypeEnum.EFFECT_QUIT.getValue());
        recordCommonProperty(eventObject, quitApply, "org", "baffiliateadminorg");
        CalendarRepository.getInstance().saveOneEvent(eventObject);
    }

    /**
     * 离职交接活动记录日历事件
     * @param billId 离职交接单Id
     */
    @Override
    public void recordCoopEvent(Long billId) {
        // A null or zero id returns before any calendar object is created, so no calendar row is
        // written.
        if (billId == null || billId == 0) {
            return;
        }
        DynamicObject eventObject = CalendarRepository.getInstance().generateDy();
        eventObject.set("eventtype", EventTypeEnum.ACTIVITY_COOP.getValue());
        // Only the two org references are fetched, through the quitapply link; the event's billid
        // becomes the coop bill's own id, which the read path later queries in
        // CoopHandleRepository.
        DynamicObject coopObject = CoopHandleRepository.getInstance()
                .queryOne(ACTIVITY_QUERY_SELECT_FIELDS, billId);
        recordCommonProperty(eventObject, coopObject, "quitapply.org", "quitapply.baffiliateadminorg");
        CalendarRepository.getInstance().saveOneEvent(eventObject);
    }

    /**
     * 离职面谈活动记录日历事件
     * @param billId 离职面谈单Id
     */
    @Override
    public void recordInterviewEvent(Long billId) {
        // Same guard as recordCoopEvent: no row is written for a null or zero id.
        if (billId == null || billId == 0) {
            return;
        }
        DynamicObject eventObject = CalendarRepository.getInstance().generateDy();
        eventObject.set("eventtype", EventTypeEnum.ACTIVITY_INTERVIEW.getValue());
        // The interview bill's id is stored as billid, so the description step later looks it up
        // in InterviewRepository.
        DynamicObject interviewObject = InterviewRepository.getInstance()
                .queryOne(ACTIVITY_QUERY_SELECT_FIELDS, billId);
        recordCommonProperty(eventObject, interviewObject, "quitapply.org", "quitapply.baffiliateadminorg");
        CalendarRepository.getInstance().saveOneEvent(eventObject);
    }

    /**
     * 离职证明活动记录日历事件
     * @param billId 离职证明单Id
     */
    @Override
    public void recordCertifyEvent(Long billId) {
        // Same guard as the other activity recorders.
        if (billId == null || billId == 0) {
            return;
        }
        DynamicObject eventObject = CalendarRepository.getInstance().generateDy();
        eventObject.set("eventtype", EventTypeEnum.ACTIVITY_CERTIFY.getValue());
        // The certify bill's id becomes billid; in buildInterviewAndCertify, any type other than
        // the interview value reads from CertifyRepository.
        DynamicObject certifyObject = CertifyRepository.getInstance()
                .queryOne(ACTIVITY_QUERY_SELECT_FIELDS, billId);
        recordCommonProperty(eventObject, certifyObject, "quitapply.org", "quitapply.baffiliateadminorg");
        CalendarRepository.getInstance().saveOneEvent(eventObject);
    }

    /**
     * 获取某段时间的工作日历数据
     *
     * @param rangeStart 开始时间
     * @param rangeEnd   截止时间
     * @return map 日期-> 事件列表
     */
    @Override
    public Map<String, List<Map<String, String>>> getQuitCalendar(Date rangeStart, Date rangeEnd) {
        // An empty parameter map means both queries skip the admin-org condition and take their
        // org scope from getAuthorizedBizOrgs.
        return getQuitCalendar(rangeStart, rangeEnd, new HashMap<>(0));
    }

    /**
     * 获取某段时间的工作日历数据
     *
     * @param rangeStart 开始时间
     * @param rangeEnd   截止时间
     * @param params     查询条件参数
     * @return map 日期-> 事件列表
     */
    @Override
    public Map<String, List<Map<String, String>>> getQuitCalendar(Date rangeStart, Date rangeEnd,
                                                                  Map<String, Object> params) {
        LOGGER.info(String.format(Locale.ROOT, "getQuitCalendar====rangestart:%s====rangeEnd:%s",
                HRDateTimeUtils.format(rangeStart), HRDateTimeUtils.format(rangeEnd)));
        // Both add steps write into this one map, so a single day key can hold stored-record
        // entries followed by a contract-expiry entry.
        Map<String, List<Map<String, String>>> calendarMap = Maps.newHashMapWithExpectedSize(30);
        // Stored records are added first, so on a shared date their entries come before the
        // contract-expiry entry in that day's list.
        addCalendarRecordEvent(calendarMap, rangeStart, rangeEnd, params);
        addContractEnddateQuitApplyEvent(calendarMap, rangeStart, rangeEnd, params);
        LOGGER.info(String.format(Locale.ROOT, "calendarMap:%s", calendarMap.toString()));
        return calendarMap;
    }

    /**
     *  向日历结构体中添加按日历记录的人事数据
     * @param calendarMap 日历map结构体
     * @param rangeStart 起始日期
     * @param rangeEnd 结束日期
     * @param params 查询条件参数
     */
    private void addCalendarRecordEvent(Map<String, List<Map<String, String>>> calendarMap, Date rangeStart,
                                        Date rangeEnd, Map<String, Object> params) {
        // Both bounds are inclusive and compare the full stored eventdate; the grouping below keys
        // results by day only.
        QFilter dateFilter = new QFilter("eventdate", QCP.large_equals, rangeStart)
                .and(new QFilter("eventdate", QCP.less_equals, rangeEnd));
        // An admin-org value is expected as a JSON array string of ids; it is parsed to Longs and
        // added as an in-condition.
        Object baffiliateadminorgStr = params.get("baffiliateadminorg");
        if (baffiliateadminorgStr != null) {
            List<Long> baffiliateadminorgIds = ObjectUtils.getObjectsFromJSONStr(baffiliateadminorgStr.toString(), Long.class);
            dateFilter.and("baffiliateadminorg", QCP.in, baffiliateadminorgIds);
        }

        List<Long> orgIds;
        Object orgStr = params.get("org");
        //没传入业务组织，代表之前进到工作台页面的时候没有选择业务组织，需要将当前用户有权限的业务组织传递出去
        if (orgStr == null) {
            orgIds = getAuthorizedBizOrgs();
        } else {
            orgIds = ObjectUtils.getObjectsFromJSONStr(orgStr.toString(), Long.class);
        }
        // A null org list, or an empty chosen one, adds no org condition, so the query then spans
        // every org the other filters allow. An empty authorised list matches no org.
        if (orgIds != null && (orgStr == null || !orgIds.isEmpty())) {
            dateFilter.and("org", QCP.in, orgIds);
        }

        // Records of the apply-quit and effect-quit types are left out of this query, so those
        // types never reach the grouping below.
        QFilter eventTypeFilter = new QFilter("eventtype", QCP.not_in,
                new String[]{EventTypeEnum.APPLY_QUIT.getValue(), EventTypeEnum.EFFECT_QUIT.getValue()});
        // Only date, bill id and type are fetched here; names and numbers are loaded per group
        // when descriptions are built.
        DynamicObject[] eventsByDate = CalendarRepository.getInstance().getEventsByDate(
                "eventdate,billid,eventtype", new QFilter[]{dateFilter, eventTypeFilter});

        // map结构Map<eventDate, Map<eventType, List<billId>>>
        Map<String, Map<String, List<Long>>> calendarStructMap = Maps.newHashMapWithExpectedSize(30);
        for (DynamicObject event : eventsByDate) {
            // Formatting to yyyy-MM-dd drops the time, so events at any hour of one day share a
            // key, and that key matches the format the contract-expiry pass uses.
            String eventDate = HRDateTimeUtils.format(event.getDate("eventdate"), "yyyy-MM-dd");
            String eventType = event.getString("eventtype");
            Long billId = event.getLong("billid");
            Map<String, List<Long>> eventMap = calendarStructMap.get(eventDate);
            if (eventMap == null) {
                eventMap = new HashMap<>(4);
                calendarStructMap.put(eventDate, eventMap);
            }
            List<Long> eventTypeList = eventMap.get(eventType);
            if (eventTypeList == null) {
                eventTypeList = new ArrayList<>(8);
                eventMap.put(eventType, eventTypeList);
            }
            // Ids are appended without de-duplication: two records for bill 42 with one type on
            // one day give a count of 2, while the later id-in query returns that bill once.
            eventTypeList.add(billId);
        }
        Iterator<Map.Entry<String, Map<String, List<Long>>>> iterator = calendarStructMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Map<String, List<Long>>> mapEntry = iterator.next();
            //eventdate
            String date = mapEntry.getKey();
            //Map<eventtype, List<billid>>
            Map<String, List<Long>> eventMap = mapEntry.getValue();
            // On this first pass calendarMap is still empty from getQuitCalendar, so each date
            // creates its own list here.
            List<Map<String, String>> eventList = calendarMap.get(date);
            if (eventList == null) {
                eventList = new ArrayList<>(8);
                calendarMap.put(date, eventList);
            }
            for (Map.Entry<String, List<Long>> entry : eventMap.entrySet()) {
                //eventtype，事件类型
                String eventType = entry.getKey();
                //billId, 单据ID
                List<Long> eventBillIdList = entry.getValue();
                // The type name serves as a format pattern: with 3 ids under one type on one date,
                // it is formatted with 3 to give the entry's title.
                String eventTypeNameParser = EventTypeUtil.getNameByValue(eventType);
                int eventNumber = entry.getValue().size();
                String name = String.format(eventTypeNameParser, eventNumber);
                // Each date-and-type group runs its own description query, so the number of
                // queries grows with the distinct dates times types in the range.
                String description = buildCalendarDescription(eventType, eventBillIdList);
                // The link depends only on the type, so every entry of one type points to the same
                // list, whatever its date or bills.
                String link = getAddressLink(eventType);
                Map<String, String> eventParamMap = getEventParamMap(name, description, link);
                eventList.add(eventParamMap);
            }
        }
    }

    /**
     * 离职数据日历记录公共属性值
     *
     * @param eventObject               日历动态对象
     * @param quitApply                 事件关联单据数据
     * @param orgField                  事件关联单据的业务组织字段
     * @param baffiliateadminorgField   事件关联单据的行政组织字段
     */
    private void recordCommonProperty(DynamicObject eventObject, DynamicObject quitApply, String orgField, String baffiliateadminorgField) {
        // Returns without setting date, bill id or orgs when the source bill is null; the calling
        // record method still saves the event afterwards.
        if (quitApply == null) {
            return;
        }
        // The event date is the moment of recording, and this is the value the range query on
        // eventdate later matches.
        eventObject.set("eventdate", new Date());
        eventObject.set("billid", quitApply.getLong("id"));
        // orgField may be a dotted path such as quitapply.org, which lets the same helper serve
        // quit applications and activity bills.
        eventObject.set("org", quitApply.getDynamicObject(orgField));
        eventObject.set("baffiliateadminorg", quitApply.getDynamicObject(baffiliateadminorgField));
    }

    /**
     * 构建事件描述
     *
     * @param eventType 事件类型
     * @param billIdList   关联单据数据ID
     * @return 事件描述
     */
    private String buildCalendarDescription(String eventType, List<Long> billIdList) {
        StringBuilder description = new StringBuilder();
        // Switches on the raw type string; any value outside these five cases leaves the
        // description empty, while the entry is still added with its title and link.
        switch (eventType) {
            case "0":
                buildQuitObjectDes(EventTypeEnum.APPLY_QUIT.getValue(), description, billIdList);
                break;
            case "1":
                buildQuitObjectDes(EventTypeEnum.EFFECT_QUIT.getValue(), description, billIdList);
                break;
            case "2":
                buildCoopHandleDes(description, billIdList);
                break;
            case "3":
                buildInterviewAndCertify(EventTypeEnum.ACTIVITY_INTERVIEW.getValue(), description, billIdList);
                break;
            case "4":
                buildInterviewAndCertify(EventTypeEnum.ACTIVITY_CERTIFY.getValue(), description, billIdList);
                break;
            default:
                break;
        }
        return description.toString();
    }

    /**
     * 构建离职人员的事件描述（待离职员工/已离职员工：XXX(000)；）
     *
     * @param eventType   事件类型
     * @param stringBuilder 描述字符串构建器
     * @param billIdList   单据ID
     */
    private void buildQuitObjectDes(String eventType, StringBuilder stringBuilder, List<Long> billIdList) {
        // 查询离职申请单Model
        DynamicObject[] quitApplyDys = QuitApplyHelper.getInstance()
                .query(QUITBILL_SELECT_FIELDS, new QFilter[]{new QFilter("id", QCP.in, billIdList)});
        // When no applications match, nothing is appended, not even the heading, so the entry's
        // description is an empty string.
        if (quitApplyDys.length == 0) {
            return;
        }
        // Any type other than the apply-quit value gets the second heading.
        if (EventTypeEnum.APPLY_QUIT.getValue().equals(eventType)) {
            stringBuilder.append(ResManager.loadKDString("待离职员工：", "TodoTaskCalendarServiceImpl_0", "hr-htm-business"));
        } else {
            stringBuilder.append(ResManager.loadKDString("已离职员工：", "TodoTaskCalendarServiceImpl_1", "hr-htm-business"));
        }
        for (DynamicObject quitApplyDy : quitApplyDys) {
            // Each row appends name(number) and a full-width semicolon, so two rows give the
            // heading followed by A(001)；B(002)； with no other separator.
            String eventDescription = String.format("%1$s(%2$s)；",
                    quitApplyDy.getString("name"),
                    quitApplyDy.getString("personnumber"));
            stringBuilder.append(eventDescription);
        }
    }

    /**
     * 每个人为一个对象显示
     * 待离职员工：XXX(美容养生)；//单条数据
     * XXX(美容养生等3条协作待办)；//多条数据
     * @param stringBuilder string构造器
     * @param billIdList 查询出的billIdList
     */
    private void buildCoopHandleDes(StringBuilder stringBuilder, List<Long> billIdList) {
        QFilter[] billIdFilter = new QFilter[]{new QFilter("id", QCP.in, billIdList)};
        DynamicObject[] dynamicObjects = CoopHandleRepository.getInstance().query(ACTIVITY_SELECT_FIELDS, billIdFilter);
        // An empty result leaves the description empty, without a heading.
        if (dynamicObjects.length == 0) {
            return;
        }
        stringBuilder.append(ResManager.loadKDString("待离职员工：", "TodoTaskCalendarServiceImpl_0", "hr-htm-business"));

        Map<String, List<String>> coopHandleMap = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Rows are grouped by person name, not person number, so two people who share a name
            // merge into one group.
            String personName = dynamicObject.getString("quitapply.name");
            String coopName = dynamicObject.getString("activity.name");
            List<String> coopNameList = coopHandleMap.get(personName);
            if (coopNameList != null) {
                coopNameList.add(coopName);
            } else {
                coopNameList = new ArrayList<>(16);
                coopNameList.add(coopName);
                coopHandleMap.put(personName, coopNameList);
            }
        }
        // HashMap iteration order is unspecified, so people appear in no fixed order in the
        // description.
        coopHandleMap.entrySet().stream().forEach(entry -> {
            stringBuilder.append(entry.getKey());
            stringBuilder.append('(');
            List<String> coopNameList = entry.getValue();

            // For a person with three activities, this appends the name, '(', the first activity
            // name, and then the resource pattern formatted with 3, which supplies the count and
            // the closing bracket.
            if (coopNameList.size() > 1) {
                //存在多条待办时仅显示第一条名称，并附上总条数
                stringBuilder.append(coopNameList.get(0));
                stringBuilder.append(String.format(Locale.ROOT,
                        ResManager.loadKDString("等%s条协作待办)；", "TodoTaskCalendarServiceImpl_2", "hr-htm-business"),
                        coopNameList.size()));
            } else {
                //单个待办只显示名称
                stringBuilder.append(coopNameList.get(0));
                stringBuilder.append(")；");
            }
        });
    }

    /**
     * 构建面谈，证明事件描述
     * 待离职员工：
     * XXX(工号)；
     *
     * @param eventType     事件类型
     * @param stringBuilder 描述字符串构建器
     * @param billIdList    单据ID
     */
    private void buildInterviewAndCertify(String eventType, StringBuilder stringBuilder, List<Long> billIdList) {
        // One id filter serves whichever repository is chosen below.
        QFilter[] billIdFilter = {new QFilter("id", QCP.in, billIdList)};
        DynamicObject[] dynamicObjects;
        // Any type other than the interview value reads from the certify repository.
        if (EventTypeEnum.ACTIVITY_INTERVIEW.getValue().equals(eventType)) {
            dynamicObjects = InterviewRepository.getInstance().query(ACTIVITY_SELECT_FIELDS, billIdFilter);
        } else {
            dynamicObjects = CertifyRepository.getInstance().query(ACTIVITY_SELECT_FIELDS, billIdFilter);
        }
        if (dynamicObjects.length == 0) {
            return;
        }
        stringBuilder.append(ResManager.loadKDString("待离职员工：", "TodoTaskCalendarServiceImpl_0", "hr-htm-business"));
        // Rows print person name and number, one per activity bill, so a person with two bills of
        // this type is listed twice.
        for (DynamicObject dynamicObject : dynamicObjects) {
            String description = String.format(Locale.ROOT,
                    "%1$s(%2$s)；",
                    dynamicObject.getString("quitapply.name"),
                    dynamicObject.getString("quitapply.personnumber"));
            stringBuilder.append(description);
        }
    }

    /**
     * 获取事件跳转地址
     *
     * @param eventType 事件类型
     * @return 跳转链接
     */
    private String getAddressLink(String eventType) {
        String contentUrl = UrlService.getDomainContextUrl();
        contentUrl += "/?type=list&formId=" + "bos_list";
        // The type's own list form id is passed as billFormId to the generic bos_list page.
        contentUrl += "&billFormId=" + EventTypeEnum.getEventTypeByValue(eventType).getListFormId();
        return contentUrl;
    }

    /**
     * 将按合同到期时间划分的离职申请单添加进日历结构体中
     * @param calendarMap 日历结构体
     * @param rangeStart 起始日期
     * @param rangeEnd 结束日期
     * @param params 查询条件参数
     */
    private void addContractEnddateQuitApplyEvent(Map<String, List<Map<String, String>>> calendarMap, Date rangeStart,
                                                  Date rangeEnd, Map<String, Object> params) {
        // Here the range applies to each quit application's contract end date, so an application
        // appears on the day its contract ends and not on the day any event was recorded.
        QFilter dateFilter = new QFilter("contractenddate", QCP.large_equals, rangeStart)
                .and(new QFilter("contractenddate", QCP.less_equals, rangeEnd));
        Object baffiliateadminorgStr = params.get("baffiliateadminorg");
        if (baffiliateadminorgStr != null) {
            List<Long> baffiliateadminorgIds = ObjectUtils.getObjectsFromJSONStr(baffiliateadminorgStr.toString(), Long.class);
            dateFilter.and("baffiliateadminorg", QCP.in, baffiliateadminorgIds);
        }
        List<Long> orgIds;
        Object orgStr = params.get("org");
        //没传入业务组织，代表之前进到工作台页面的时候没有选择业务组织，需要将当前用户有权限的业务组织传递出去
        if (orgStr == null) {
            orgIds = getAuthorizedBizOrgs();
        } else {
            orgIds = ObjectUtils.getObjectsFromJSONStr(orgStr.toString(), Long.class);
        }
        // Same org rule as addCalendarRecordEvent: a null authorised list adds no condition, an
        // empty authorised list matches no org, and an empty chosen list adds no condition.
        if (orgIds != null && (orgStr == null || !orgIds.isEmpty())) {
            dateFilter.and("org", QCP.in, orgIds);
        }
        // Applications in any of the four listed bill statuses are left out.
        QFilter billStatusFilter = new QFilter("billstatus", QCP.not_in, new String[]{"A", "G", "F", "E"});
        // Unlike the stored-record query, this one also applies the current user's data permission
        // filter.
        DynamicObject[] quitApplyDys = QuitApplyHelper.getInstance().query(
                "name,contractenddate,personnumber",
                new QFilter[]{dateFilter, billStatusFilter, getDataPermissionFilter()}
                );
        // map结构Map<contractenddate, List<{name, personnumber}>>
        Map<String, List<Map<String, String>>> contractEndDateEventMap = Maps.newHashMapWithExpectedSize(30);
        for (DynamicObject quitApplyDy : quitApplyDys) {
            // Uses the same yyyy-MM-dd key as the stored-record pass, so an expiry lands under the
            // same day key as that day's other entries.
            String contractDate = HRDateTimeUtils.format(quitApplyDy.getDate("contractenddate"), "yyyy-MM-dd");
            List<Map<String, String>> personList = contractEndDateEventMap.get(contractDate);
            // Each new list receives a person at once, so only the null case ever creates a list
            // here.
            if (personList == null || personList.isEmpty()) {
                personList = new ArrayList<>(16);
                contractEndDateEventMap.put(contractDate, personList);
            }
            Map<String, String> personMap = new HashMap<>(16);
            personMap.put("name", quitApplyDy.getString("name"));
            personMap.put("personnumber", quitApplyDy.getString("personnumber"));
            personList.add(personMap);
        }
        contractEndDateEventMap.entrySet().stream().forEach(contractEndDateEventEntry -> {
            // 合同到期时间
            String contractEndDateStr = contractEndDateEventEntry.getKey();
            List<Map<String, String>> eventList = calendarMap.get(contractEndDateStr);
            // If the stored-record pass already filled this date, its list is reused and the
            // contract-expiry entry is appended at its end.
            if (ObjectUtils.isEmpty(eventList)) {
                eventList = new ArrayList<>(16);
                calendarMap.put(contractEndDateStr, eventList);
            }
            // 待离职员工列表
            List<Map<String, String>> personList = contractEndDateEventEntry.getValue();
            // The fixed type value selects the contract-expiry title pattern, which is formatted
            // with the person count; for example, four applications ending on one day fill the
            // pattern with 4.
            String eventTypeNameParser = EventTypeUtil.getNameByValue("5");
            int eventNumber = personList.size();
            String name = String.format(eventTypeNameParser, eventNumber);
            String description = getContractEnddateEventDes(personList);
            // The link carries this date, so the opened list can be narrowed to applications whose
            // contract ends that day.
            String link = getContractEndDateQuitApplyLink(contractEndDateStr);
            Map<String, String> eventParamMap = getEventParamMap(name, description, link);
            eventList.add(eventParamMap);
        });
    }

    /**
     * Returns the business orgs used to scope the calendar when the caller passed none. It first
     * tries the quit-apply permission. If that grants all orgs or an empty list, it falls through
     * to the app-home permission item. It returns null when the second check grants all orgs, and
     * callers then add no org condition at all; it returns an empty list when that check grants no
     * org, and callers then match no org.
     */
    @Override
    public List<Long> getAuthorizedBizOrgs() {
        // 先取离职申请单上的有权业务组织
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),"25","htm","htm_quitapply","47150e89000000ac");
        // A null first result skips straight to the app-home check.
        if (permOrgResult != null) {
            List<Long> hasPermOrgs = permOrgResult.getHasPermOrgs();
            // The first result is used only when it is restricted to specific orgs and non-empty;
            // an all-org grant or an empty list falls through to the second check.
            if (! permOrgResult.hasAllOrgPerm() && HRCollUtil.isNotEmpty(hasPermOrgs)) {
                return hasPermOrgs;
            }
            LOGGER.info("hasPermOrgs:{}", hasPermOrgs);
        }
        // 再按应用首页的权限项取有权业务组织
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAuthorizedBizOrg(RequestContext.getOrCreate().getCurrUserId(), "25",
                "1WTT6K3V3TD/", "htm_apphome", "3G8N1MK9/LO2");
        // A null second result also leads to the final return null, the same as an all-org grant,
        // so callers then add no org condition.
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
            if (hasPermOrgs != null && !hasPermOrgs.isEmpty()) {
                return hasPermOrgs;
            }
            LOGGER.info("hasPermOrgs:{}", hasPermOrgs);
            return Collections.emptyList();
        }
        return null;
    }

    /**
     * 获取合同到期跳转列表链接
     * @param contractEndDate 合同到期时间
     * @return 合同到期跳转列表链接链接
     */
    private String getContractEndDateQuitApplyLink(String contractEndDate) {
        String contentUrl = UrlService.getDomainContextUrl();
        // The date is appended as passed in, in the yyyy-MM-dd form produced by the caller's
        // grouping, together with source=1 and the base bill form id.
        contentUrl +=
                "/?type=list&formId=bos_list&billFormId=htm_quitapplybasebill&source=1&contractenddate=" +
                        contractEndDate;
        return contentUrl;
    }

    /**
     * 构建合同到期事件描述
     * @param personList 到期人员列表
     * @return 合同到期事件描述
     */
    private String getContractEnddateEventDes(List<Map<String, String>> personList) {
        StringBuilder stringBuilder = new StringBuilder();
        // The heading is always written; the caller only reaches this method for dates that hold
        // at least one person.
        stringBuilder.append(ResManager.loadKDString("离职员工：",
                "TodoTaskCalendarServiceImpl_3",
                "hr-htm-business"));
        personList.stream().forEach(personMap -> {
            stringBuilder.append(personMap.get("name"));
            stringBuilder.append('(');
            stringBuilder.append(personMap.get("personnumber"));
            stringBuilder.append(")；");
        });
        return stringBuilder.toString();
    }

    /**
     * Builds the flat entry that each day list holds: id is always empty and both times are "-1",
     * so only name, link and description vary between entries.
     */
    private Map<String, String> getEventParamMap(String name, String description, String addressLink) {
        Map<String, String> eventParamMap = new HashMap<>(8);
        eventParamMap.put("id", "");
        eventParamMap.put("startTime", "-1");
        eventParamMap.put("endTime", "-1");
        eventParamMap.put("name", name);
        eventParamMap.put("addressOrLink", addressLink);
        eventParamMap.put("description", description);
        return eventParamMap;
    }

    /**
     * 获取数据权限校验条件
     * @return 数据权限校验条件
     */
    private QFilter getDataPermissionFilter() {
        // The filter is computed for the current user against the quit application base bill form;
        // only the contract-expiry query uses it.
        long userId = RequestContext.get().getCurrUserId();
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        Map<String, Object> customParams = new HashMap<>();
        //查看状态为false，编辑状态。
        customParams.put("isLookUp", Boolean.FALSE);
        return permissionService.getDataPermWithOrg(userId, "1WTT6K3V3TD/", "htm_quitapplybasebill", customParams);
    }
}
