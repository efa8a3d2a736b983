/*
 * Builds the handling nodes shown for one quit application: collaboration, interview and
 * certificate, in that order, skipping any builder that returns null. The application fields are
 * loaded once and passed to each builder. Each builder returns one of four results. It returns a
 * terminated node when the application is terminated and a matching record exists. It returns a
 * finished node when the application's own status for that activity is finished. It returns null
 * when no records remain. Otherwise it returns an unfinished node listing each related record's
 * name, number and status, which ActivityNode then counts.
 */
package kd.hr.htm.business.domain.service.impl.handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.htm.business.domain.repository.CertifyRepository;
import kd.hr.htm.business.domain.repository.CoopHandleRepository;
import kd.hr.htm.business.domain.repository.InterviewRepository;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.handle.IQuitHandleCheckService;
import kd.hr.htm.common.enums.ActivityStatusEnum;
import kd.hr.htm.common.enums.QuitStatusEnum;
import kd.hr.htm.common.utils.ObjectUtils;

public class QuitHandleCheckServiceImpl implements IQuitHandleCheckService {
    private static final String STATUS = "status";

    /**
     * 根据离职申请单获取业务对象列表
     * @param quitApplyId 离职申请单id
     * @return 业务对象列表
     */
    @Override
    public List<ActivityNode> getActivityList(Long quitApplyId) {
        // Loads only the five fields the builders read, and the same object is shared by all
        // three.
        DynamicObject quitApplyDy = QuitApplyHelper.getInstance().queryOne("quitstatus,billstatus,certissuestatus,interviewstatus,activitystatus", quitApplyId);
        ActivityNode coopActivityNode=getCoopActivity(quitApplyId,quitApplyDy);
        ActivityNode interviewActivityNode=getInterviewActivity(quitApplyId,quitApplyDy);
        ActivityNode certiyActivityNode=getCertifyActivity(quitApplyId,quitApplyDy);
        // Capacity 3 matches the three possible nodes; list order follows the calls above.
        List<ActivityNode> activityNodeList=new ArrayList<>(3);
        if(coopActivityNode!=null){
            activityNodeList.add(coopActivityNode);
        }
        if(interviewActivityNode!=null){
            activityNodeList.add(interviewActivityNode);
        }
        if(certiyActivityNode!=null){
            activityNodeList.add(certiyActivityNode);
        }
        return activityNodeList;
    }

    /**
     * 获取离职协作
     * @param quitApplyId
     * @param quitApplyDy
     * @return
     */
    private ActivityNode getCoopActivity(Long quitApplyId, DynamicObject quitApplyDy){
        // 离职申请单是否终结
        if(isActivityTermed(quitApplyDy)){
            // For a terminated application the node appears only if some collaboration record
            // already has terminated status, and it carries no activity list.
            boolean exist=CoopHandleRepository.getInstance().isExist(new QFilter[]{new QFilter("quitapply","=",quitApplyId),
                    new QFilter("coopstatus","=",ActivityStatusEnum.TERMINATED.getStatus())});
            return exist
                    ?new ActivityNode("coop", ResManager.loadKDString("离职协作", "QuitHandleCheckServiceImpl_0", "hr-htm-business",new Object[0]), true,false,null)
                    :null;
        }
        // 离职申请单是否已结束
        if(ActivityStatusEnum.FINISHED.getStatus().equals(quitApplyDy.getString("activitystatus"))){
            return new ActivityNode("coop", ResManager.loadKDString("离职协作", "QuitHandleCheckServiceImpl_0", "hr-htm-business",new Object[0]), false,true,null);
        }

        String billStatus = quitApplyDy.getString("billstatus");
        // Terminated records are always excluded; for bill status "C" records with empty status
        // are excluded as well, so records with statuses terminated, empty and another value would
        // list only the third.
        QFilter activityStatusFilter = new QFilter("coopstatus", "!=", ActivityStatusEnum.TERMINATED.getStatus());
        if ("C".equals(billStatus)) {
            activityStatusFilter.and(new QFilter("coopstatus", "!=", ""));
        }
        DynamicObject[] coopHandleDys = CoopHandleRepository.getInstance().query("coopstatus,activity",
                new QFilter[] {new QFilter("quitapply", "=", quitApplyId), activityStatusFilter});

        // No remaining records means the node is omitted entirely.
        if(coopHandleDys == null || coopHandleDys.length == 0){
            return null;
        }
        List<Map<String,Object>> coopHandleList=new ArrayList<>(coopHandleDys.length);
        for(DynamicObject coopHandleDy:coopHandleDys){
            String activityStatus=coopHandleDy.getString("coopstatus");
            // Each map holds "name" when the activity has one, the activity "number" and the
            // record's "status", the key ActivityNode reads.
            Map<String,Object> coopHandleMap=new HashMap<>(16);
            setNameAndNumber(coopHandleDy,coopHandleMap);
            coopHandleMap.put(STATUS,activityStatus);
            coopHandleList.add(coopHandleMap);
        }
        return new ActivityNode("coop", ResManager.loadKDString("离职协作", "QuitHandleCheckServiceImpl_0", "hr-htm-business",new Object[0]),false,false,coopHandleList);

    }

    /**
     * 获取离职访谈
     * @param quitApplyId
     * @param quitApplyDy
     * @return
     */
    private ActivityNode getInterviewActivity(Long quitApplyId, DynamicObject quitApplyDy){
        // 离职申请单是否终结
        if(isActivityTermed(quitApplyDy)){
            // Same rule as collaboration: the terminated interview node appears only if an
            // interview record with terminated status exists.
            boolean exist=InterviewRepository.getInstance().isExist(new QFilter[]{new QFilter("quitapply","=",quitApplyId),
                    new QFilter("interviewstatus","=",ActivityStatusEnum.TERMINATED.getStatus())});
            return exist
                    ?new ActivityNode("interview", ResManager.loadKDString("离职访谈", "QuitHandleCheckServiceImpl_1", "hr-htm-business",new Object[0]), true,false,null)
                    :null;
        }
        // 离职申请单是否已结束
        if(ActivityStatusEnum.FINISHED.getStatus().equals(quitApplyDy.getString("interviewstatus"))){
            return new ActivityNode("interview", ResManager.loadKDString("离职访谈", "QuitHandleCheckServiceImpl_1", "hr-htm-business",new Object[0]), false,true,null);
        }

        String billStatus = quitApplyDy.getString("billstatus");
        QFilter activityStatusFilter = new QFilter("interviewstatus", "!=", ActivityStatusEnum.TERMINATED.getStatus());
        // As for collaboration, a submitted bill also excludes interview records whose status is
        // empty.
        if ("C".equals(billStatus)) {
            activityStatusFilter.and(new QFilter("interviewstatus", "!=", ""));
        }

        DynamicObject[] interviewDys = InterviewRepository.getInstance().query("interviewstatus,activity",
                new QFilter[] {new QFilter("quitapply", "=", quitApplyId), activityStatusFilter});

        if(interviewDys == null || interviewDys.length == 0){
            return null;
        }
        List<Map<String,Object>> interviewList=new ArrayList<>(interviewDys.length);
        for(DynamicObject interviewDy:interviewDys){
            String activityStatus=interviewDy.getString("interviewstatus");
            Map<String,Object> interviewMap=new HashMap<>(16);
            setNameAndNumber(interviewDy,interviewMap);
            interviewMap.put(STATUS,activityStatus);
            interviewList.add(interviewMap);
        }
        return new ActivityNode("interview", ResManager.loadKDString("离职访谈", "QuitHandleCheckServiceImpl_1", "hr-htm-business",new Object[0]), false,false,interviewList);
    }

    /**
     * 获取离职证明
     * @param quitApplyId
     * @param quitApplyDy
     * @return
     */
    private ActivityNode getCertifyActivity(Long quitApplyId, DynamicObject quitApplyDy){
        // 离职申请单是否终结
        if(isActivityTermed(quitApplyDy)){
            // Unlike the other two, this terminated check needs only any certificate record for
            // the application, whatever its status.
            boolean exist=CertifyRepository.getInstance().isExist(new QFilter[]{new QFilter("quitapply","=",quitApplyId)});
            return exist
                    ?new ActivityNode("certify", ResManager.loadKDString("离职证明", "QuitHandleCheckServiceImpl_2", "hr-htm-business",new Object[0]), true,false,null)
                    :null;
        }
        // 离职申请单是否已结束
        if(ActivityStatusEnum.FINISHED.getStatus().equals(quitApplyDy.getString("certissuestatus"))){
            return new ActivityNode("certify", ResManager.loadKDString("离职证明", "QuitHandleCheckServiceImpl_2", "hr-htm-business",new Object[0]), false,true,null);
        }

        // 已提交的单据，如果离职证明活动状态为空,不显示离职证明节点
        if("C".equals(quitApplyDy.getString("billstatus"))&& ObjectUtils.isEmpty(quitApplyDy.getString("certissuestatus"))){
            return null;
        }

        // Only effective certificate records count, and the status comes from the application's
        // certissuestatus through the reference, not from the record itself.
        DynamicObject[] certifyDys = CertifyRepository.getInstance().query("quitapply.certissuestatus,activity",
                new QFilter[] {new QFilter("quitapply", "=", quitApplyId),new QFilter("iseffective","=", Boolean.TRUE)});

        if(certifyDys == null || certifyDys.length == 0){
            return null;
        }

        //有且只有一个有效离职证明
        String certissuestatus=certifyDys[0].getString("quitapply.certissuestatus");
        List<Map<String,Object>> certifyList=new ArrayList<>(1);
        Map<String,Object> certifyMap=new HashMap<>(16);
        setNameAndNumber(certifyDys[0],certifyMap);
        certifyMap.put(STATUS,certissuestatus);
        certifyList.add(certifyMap);

        return new ActivityNode("certify", ResManager.loadKDString("离职证明", "QuitHandleCheckServiceImpl_2", "hr-htm-business",new Object[0]), false,false,certifyList);
    }


    private void setNameAndNumber(DynamicObject activityDy,Map<String,Object> activityMap){
        // "name" is left out when the localized name is null, while "number" is always put,
        // possibly as null.
        if(activityDy.getLocaleString("activity.name") != null){
            activityMap.put("name",activityDy.getLocaleString("activity.name").toString());
        }
        activityMap.put("number",activityDy.getString("activity.number"));
    }

    private boolean isActivityTermed(DynamicObject quitApplyDy){
        // Either condition is enough: quit status equal to TERMINATED, or bill status "G".
        String quitStatus = quitApplyDy.getString("quitstatus");
        String billStatus = quitApplyDy.getString("billstatus");
        return QuitStatusEnum.TERMINATED.getStatus().equals(quitStatus)||"G".equals(billStatus);
    }
}
