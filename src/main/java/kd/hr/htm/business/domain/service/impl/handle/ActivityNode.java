/*
 * Summarises one quit-handling node for display: its number, name and overall status, plus, for
 * unfinished nodes, the number of activities and how many are still pending. All values are
 * derived once in the constructor from the flags and activity maps the caller passes, and nothing
 * changes them afterwards.
 */
package kd.hr.htm.business.domain.service.impl.handle;

import java.util.List;
import java.util.Map;

import kd.hr.htm.common.enums.ActivityStatusEnum;
import kd.hr.htm.common.enums.TotalActivityStatusEnum;

public class ActivityNode {
    private static final String STATUS = "status";
    private String number;
    private String name;
    private TotalActivityStatusEnum status;
    private Integer totalCount = 0;
    private Integer pendingCount = 0;
    private List<Map<String,Object>> activityList;

    public ActivityNode(String number,String name,boolean isTermed,boolean isFinished,List<Map<String,Object>> activityList){
        this.number=number;
        this.name=name;
        this.activityList=activityList;
        initValue(isTermed,isFinished);
    }

    /**
     * 初始化数据
     * @param isTermed
     * @param isFinished
     */
    private void initValue(boolean isTermed,boolean isFinished){
        // Terminated takes precedence over finished; in both early returns the counts stay 0 and
        // activityList may be null, as the callers pass it.
        if (isTermed){
            this.status=TotalActivityStatusEnum.TERMINATED;
            return;
        }
        if(isFinished){
            this.status=TotalActivityStatusEnum.FINISHED;
            return;
        }

        // Reached only for unfinished nodes, so activityList must be non-null here.
        this.totalCount=activityList.size();

        activityList.stream().forEach(activity->{
            String activityStatus=(String)activity.get(STATUS);
            // Any entry whose "status" is neither finished nor terminated counts as pending,
            // including a null or empty status; for example statuses finished, empty and null give
            // total 3 and pending 2.
            if(!ActivityStatusEnum.FINISHED.getStatus().equals(activityStatus)
                    && !ActivityStatusEnum.TERMINATED.getStatus().equals(activityStatus)){
                this.pendingCount++;
            }
        });
        this.status=TotalActivityStatusEnum.UNFINISHED;

    }

    /**
     * get节点id
     * @return
     */
    public String getNumber(){
        return number;
    }

    /**
     * get节点名称
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * get节点总状态
     * @return
     */
    public TotalActivityStatusEnum getStatus() {
        return status;
    }

    /**
     * 活动总数
     * @return
     */
    public Integer getTotalCount() {
        return totalCount;
    }

    /**
     * 待办数
     * @return
     */
    public Integer getPendingCount() {
        return pendingCount;
    }

    /**
     * 离职节点业务单据信息
     * @return
     */
    public List<Map<String,Object>> getActivityList(){
        return activityList;
    }
}
