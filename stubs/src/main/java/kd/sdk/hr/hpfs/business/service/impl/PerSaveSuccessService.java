// Stand-in for the host platform: the person-change service's follow-up after a person was saved.
// Its follow-up work belongs to other applications, so the stand-in does nothing.
package kd.sdk.hr.hpfs.business.service.impl;

import java.util.Map;

import kd.sdk.hr.common.bean.PerChgBizInfoNew;

public class PerSaveSuccessService {

    public void doIfPerSaveSuccessOperate(PerChgBizInfoNew perChgBizInfoNew, Map<String, Object> saveResult) {
    }
}
