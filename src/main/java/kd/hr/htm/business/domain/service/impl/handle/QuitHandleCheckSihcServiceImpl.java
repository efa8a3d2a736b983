/*
 * Builds the handling nodes for a quit application's file-transfer letter and administrative
 * introduction letter, in that order, dropping any that comes back null. It follows the same
 * four-way choice as the collaboration, interview and certificate builders: terminated node,
 * finished node, null, or unfinished node with per-record maps. The two helpers repeat those of
 * the other node service. The file-transfer letter builder gives every entry the same fixed
 * number. The introduction letter builder uses a single effective record.
 */
package kd.hr.htm.business.domain.service.impl.handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.htm.business.domain.repository.AdminTroLetterRepository;
import kd.hr.htm.business.domain.repository.FileTransLetterRepository;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.handle.IQuitHandleCheckSihcService;
import kd.hr.htm.common.enums.ActivityStatusEnum;
import kd.hr.htm.common.enums.QuitStatusEnum;
import kd.hr.htm.common.utils.ObjectUtils;

public class QuitHandleCheckSihcServiceImpl  implements IQuitHandleCheckSihcService {

    private static final String STATUS = "status";
    @Override
    public List<ActivityNode> getActivityList(Long quitApplyId) {
        // Besides the shared fields, loads the two letter status fields; "activitystatus" is
        // fetched but not read in this class.
        DynamicObject quitApplyDy = QuitApplyHelper.getInstance().queryOne(
                "quitstatus,billstatus,activitystatus, filetranstatus,admintrostatus", quitApplyId);
        ActivityNode fileTransLetterActivityNode=getFileTransLetterActivity(quitApplyId,quitApplyDy);
        ActivityNode admIntroLetterActivityNode=getAdmIntroLetterActivity(quitApplyId,quitApplyDy);

        // Capacity 5 is only an initial size; at most two nodes are added.
        List<ActivityNode> activityNodeList=new ArrayList<>(5);
        if(fileTransLetterActivityNode!=null){
            activityNodeList.add(fileTransLetterActivityNode);
        }
        if(admIntroLetterActivityNode!=null){
            activityNodeList.add(admIntroLetterActivityNode);
        }

        return activityNodeList;
    }


    private void setNameAndNumber(DynamicObject activityDy,Map<String,Object> activityMap){
        if(activityDy.getLocaleString("activity.name") != null){
            activityMap.put("name",activityDy.getLocaleString("activity.name").toString());
        }
        activityMap.put("number",activityDy.getString("activity.number"));
    }

    private boolean isActivityTermed(DynamicObject quitApplyDy){
        String quitStatus = quitApplyDy.getString("quitstatus");
        String billStatus = quitApplyDy.getString("billstatus");
        return QuitStatusEnum.TERMINATED.getStatus().equals(quitStatus)||"G".equals(billStatus);
    }

    /**
     * 获取调档函
     * @param quitApplyId
     * @param quitApplyDy
     * @return
     */
    private ActivityNode getFileTransLetterActivity(Long quitApplyId, DynamicObject quitApplyDy){
        // 离职申请单是否终结
        if(isActivityTermed(quitApplyDy)){
            // For a terminated application the node appears only if some file-transfer letter
            // record has terminated status.
            boolean exist=FileTransLetterRepository.getInstance().isExist(new QFilter[]{new QFilter("quitapply","=",quitApplyId),
                    new QFilter("filetranstatus","=",ActivityStatusEnum.TERMINATED.getStatus())});
            return exist
                    ?new ActivityNode("filetransletter", ResManager.loadKDString("调档函", "QuitHandleCheckServiceImpl_3", "hr-htm-business",new Object[0]), true,false,null)
                    :null;
        }
        // 离职申请单是否已结束
        if(ActivityStatusEnum.FINISHED.getStatus().equals(quitApplyDy.getString("filetranstatus"))){
            return new ActivityNode("filetransletter", ResManager.loadKDString("调档函", "QuitHandleCheckServiceImpl_3", "hr-htm-business",new Object[0]), false,true,null);
        }

        String billStatus = quitApplyDy.getString("billstatus");
        // Terminated letters are always excluded, and for bill status "C" letters with empty
        // status are excluded too.
        QFilter activityStatusFilter = new QFilter("filetranstatus", "!=", ActivityStatusEnum.TERMINATED.getStatus());
        if ("C".equals(billStatus)) {
            activityStatusFilter.and(new QFilter("filetranstatus", "!=", ""));
        }

        DynamicObject[] fileTransLetterDys = FileTransLetterRepository.getInstance().query("filetranstatus,activity",
                new QFilter[] {new QFilter("quitapply", "=", quitApplyId), activityStatusFilter});

        if(fileTransLetterDys == null || fileTransLetterDys.length == 0){
            return null;
        }
        List<Map<String,Object>> fileTransLetterList=new ArrayList<>(fileTransLetterDys.length);
        for(DynamicObject fileTransLetterDy:fileTransLetterDys){
            String activityStatus=fileTransLetterDy.getString("filetranstatus");
            Map<String,Object> fileTransLetterMap=new HashMap<>(16);
            setNameAndNumber(fileTransLetterDy,fileTransLetterMap);
            fileTransLetterMap.put(STATUS,activityStatus);
            // 编号统一使用调档函节点编号
            fileTransLetterMap.put("number", "filetransletter");
            fileTransLetterList.add(fileTransLetterMap);
        }
        return new ActivityNode("filetransletter", ResManager.loadKDString("调档函", "QuitHandleCheckServiceImpl_3", "hr-htm-business",new Object[0]), false,false,fileTransLetterList);
    }

    /**
     * 获取行政介绍信
     * @param quitApplyId
     * @param quitApplyDy
     * @return
     */
    private ActivityNode getAdmIntroLetterActivity(Long quitApplyId, DynamicObject quitApplyDy){
        // 离职申请单是否终结
        if(isActivityTermed(quitApplyDy)){
            // Here any introduction letter record for the application is enough, whatever its
            // status.
            boolean exist=AdminTroLetterRepository.getInstance().isExist(new QFilter[]{new QFilter("quitapply","=",quitApplyId)});
            return exist
                    ?new ActivityNode("admintroletter", ResManager.loadKDString("行政介绍信", "QuitHandleCheckServiceImpl_4", "hr-htm-business",new Object[0]), true,false,null)
                    :null;
        }
        // 离职申请单是否已结束
        if(ActivityStatusEnum.FINISHED.getStatus().equals(quitApplyDy.getString("admintrostatus"))){
            return new ActivityNode("admintroletter", ResManager.loadKDString("行政介绍信", "QuitHandleCheckServiceImpl_4", "hr-htm-business",new Object[0]), false,true,null);
        }

        // 已提交的单据，如果行政介绍信活动状态为空,不显示行政介绍信节点
        if("C".equals(quitApplyDy.getString("billstatus")) && ObjectUtils.isEmpty(quitApplyDy.getString("admintrostatus"))){
            return null;
        }

        // Only effective records count, and the status is read from the application's
        // admintrostatus through the reference.
        DynamicObject[] admIntroLetterDys = AdminTroLetterRepository.getInstance().query("quitapply.admintrostatus,activity",
                new QFilter[] {new QFilter("quitapply", "=", quitApplyId),new QFilter("iseffective","=", Boolean.TRUE)});

        if(admIntroLetterDys == null || admIntroLetterDys.length == 0){
            return null;
        }

        //有且只有一个有效行政介绍信
        String admIntroLetterstatus=admIntroLetterDys[0].getString("quitapply.admintrostatus");
        List<Map<String,Object>> admIntroLetterList=new ArrayList<>(1);
        Map<String,Object> admIntroLetterMap=new HashMap<>(16);
        setNameAndNumber(admIntroLetterDys[0],admIntroLetterMap);
        admIntroLetterMap.put(STATUS,admIntroLetterstatus);
        admIntroLetterList.add(admIntroLetterMap);

        return new ActivityNode("admintroletter", ResManager.loadKDString("行政介绍信", "QuitHandleCheckServiceImpl_4", "hr-htm-business",new Object[0]), false,false,admIntroLetterList);
    }


}
