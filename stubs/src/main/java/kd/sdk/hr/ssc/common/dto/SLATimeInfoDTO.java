// Stand-in for the host platform: SLA times of a shared-service task.
package kd.sdk.hr.ssc.common.dto;

import java.util.Date;

public class SLATimeInfoDTO {

    private final Date createTime;

    public SLATimeInfoDTO(Date createTime) {
        this.createTime = createTime;
    }

    public Date getCreateTime() {
        return createTime;
    }
}
