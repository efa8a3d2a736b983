/*
 * When a quit application takes effect, one parameter map is built from the application's person,
 * employment and contract fields and passed, in a fixed order, to several downstream services.
 * These handle contract invalidation, attendance, pending movement bills, transfer handling and
 * the quit registration bill. Afterwards a second map cancels the person's pending signing
 * processes, and any registered extension plugin receives the application id with the first map. A
 * failing call in this chain stops the calls after it unless the helper absorbs the error.
 */
package kd.hr.htm.business.domain.service.impl.quit;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.htm.business.domain.service.quit.IQuitEffectCallBizRpcService;
import kd.hr.htm.business.servicehelper.EnhanceHRMServiceHelper;
import kd.sdk.hr.htm.business.quit.IQuitEffectBizService;

public class QuitEffectCallBizServiceImpl implements IQuitEffectCallBizRpcService {
    private static final Log LOGGER = LogFactory.getLog(QuitEffectCallBizServiceImpl.class);

    @Override
    public void callRpcService(DynamicObject quitapplyDy) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("person_id", quitapplyDy.getLong("person.id"));
        params.put("employee_id", quitapplyDy.getLong("employee.id"));
        params.put("depemp_id", quitapplyDy.getLong("depemp_id"));
        params.put("cmpemp_id", quitapplyDy.getLong("cmpemp.id"));
        params.put("alaborrelstatus_id", quitapplyDy.getLong("alaborrelstatus.id"));
        params.put("contractenddate", quitapplyDy.getDate("contractenddate"));
        // The effect time is the day after the contract end date, computed with addDay by one; the
        // end date itself is passed unchanged.
        params.put("effecttime", HRDateTimeUtils.addDay(quitapplyDy.getDate("contractenddate"), 1L));
        LOGGER.info(MessageFormat.format("call rpc request param:{0}", params.toString()));
        // 作废合同补签流程
        EnhanceHRMServiceHelper.callBizInterface("hlcm", "IHLCMService", "quitInvalidContract", params);
        // 通知考勤减员
        EnhanceHRMServiceHelper.callBizInterface("ham", "IHAMQuitService", "quitEffectHam", params);
        // 作废人员移动下的未执行单据
        EnhanceHRMServiceHelper.callBizInterface("hdm", "IPartBillService", "quitNotice", params);
        // 离职业务处理
        EnhanceHRMServiceHelper.callBizInterface("hdm", "ITransferService", "dealPersonQuit", params);
        // 进入离职登记单
        EnhanceHRMServiceHelper.callBizInterface("hdm", "IRegBillService", "executePersonQuitEffect", params);
        // 取消代办签署流程
        Map<String, Object> paramsMap = Maps.newHashMapWithExpectedSize(3);
        // The signing cancellation takes a list of person ids, here a single one built from this
        // application.
        paramsMap.put("personIds", ImmutableList.of(quitapplyDy.getLong("person.id")));
        paramsMap.put("protocolTypes", ImmutableList.of("1", "2"));
        paramsMap.put("terminateCauseId", 1020L);
        EnhanceHRMServiceHelper.callBizInterface("hlcm", "IHLCMService", "abandonSignProcess", paramsMap);
        // 业务扩展接口
        HRPluginProxy<IQuitEffectBizService> hrPluginProxy = HRPlugInProxyFactory.create(null, IQuitEffectBizService.class, "kd.sdk.hr.htm.business.quit.IQuitEffectBizService", null);
        // callReplace runs the extension's callbizInterface with the application id and the same
        // params the other services got; the lambda returns null because no result is used.
        hrPluginProxy.callReplace(proxyPlugin -> {
            proxyPlugin.callbizInterface(quitapplyDy.getLong("id"), params);
            return null;
        });
    }
}
