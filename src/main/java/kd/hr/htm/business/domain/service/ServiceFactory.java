/*
 * Resolves service implementations from a name. A fixed map turns an interface's simple name into
 * the fully qualified implementation class, and TypesContainer.getOrRegisterSingletonInstance then
 * supplies the object. Names absent from the map fall back to the platform's
 * kd.bos.service.ServiceFactory. The Class overload feeds getSimpleName into the String overload,
 * so callers such as IActivityHandleService.getInstance pass their own interface type. The map is
 * filled once in the static initializer and only read afterwards, and a name found nowhere ends in
 * a RuntimeException.
 */
package kd.hr.htm.business.domain.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {
    /**
     * Keys are simple names without a package, so two interfaces with the same simple name in
     * different packages would resolve to the same entry.
     */
    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        // Each key must equal the interface's getSimpleName exactly. The class names are plain
        // strings, so a misspelt one is not caught at startup and only shows up when that service
        // is first requested.
        serviceMap.put("IQuitApplyService", "kd.hr.htm.business.domain.service.impl.apply.QuitApplyServiceImpl");
        serviceMap.put("IQuitApplyListService", "kd.hr.htm.business.domain.service.impl.apply.QuitApplyListServiceImpl");
        serviceMap.put("IQuitApplyValidateService", "kd.hr.htm.business.domain.service.impl.apply.QuitApplyValidateServiceImpl");
        serviceMap.put("IEffectQuitService", "kd.hr.htm.business.domain.service.impl.resignation.EffectQuitServiceImpl");
        serviceMap.put("IQuitActivityGenerateService", "kd.hr.htm.business.domain.service.impl.quit.QuitActivityGenerateServiceImpl");
        serviceMap.put("IQuitActivityGenerateExtService", "kd.hr.htm.business.domain.service.impl.quit.QuitActivityGenerateExtServiceImpl");
        serviceMap.put("IFileTransLetterHandleService", "kd.hr.htm.business.domain.service.impl.filetransletter.FileTransLetterHandleServiceImpl");
        serviceMap.put("ICoopHandleService","kd.hr.htm.business.domain.service.impl.coop.CoopHandleServiceImpl");
        serviceMap.put("IActivityHandleService","kd.hr.htm.business.domain.service.impl.activity.ActivityHandleServiceImpl");
        serviceMap.put("IActivityHandleListService","kd.hr.htm.business.domain.service.impl.activity.ActivityHandleListServiceImpl");
        serviceMap.put("IActivityHandleLogService","kd.hr.htm.business.domain.service.impl.activity.ActivityHandleLogServiceImpl");
        serviceMap.put("IInterviewHandleService","kd.hr.htm.business.domain.service.impl.interview.InterviewHandleServiceImpl");
        serviceMap.put("IInterviewAnswerService","kd.hr.htm.business.domain.service.impl.interview.InterviewAnswerServiceImpl");
        serviceMap.put("IQuitHandleService","kd.hr.htm.business.domain.service.impl.handle.QuitHandleService");
        serviceMap.put("IQuitCertifyService","kd.hr.htm.business.domain.service.impl.certify.QuitCertifyServiceImpl");
        serviceMap.put("IQuitFileInfoDrawService","kd.hr.htm.business.domain.service.impl.quitfileinfo.QuitFileInfoDrawServiceImpl");
        serviceMap.put("IQuitCertifyCacheService", "kd.hr.htm.business.domain.service.impl.certify.QuitCertifyCacheServiceImpl");
        serviceMap.put("IQuitHandleValidateService", "kd.hr.htm.business.domain.service.impl.handle.QuitHandleValidateServiceImpl");
        serviceMap.put("IQuitGuideService", "kd.hr.htm.business.domain.service.impl.config.guide.QuitGuideServiceImpl");
        serviceMap.put("IWorkTableServiceHelper", "kd.hr.htm.business.domain.service.impl.worktable.WorkTableServiceHelperImpl");
        serviceMap.put("ITodoTaskCalendarService", "kd.hr.htm.business.domain.service.impl.worktable.TodoTaskCalendarServiceImpl");
        serviceMap.put("IPersonInfoService", "kd.hr.htm.business.domain.service.impl.apply.PersonInfoServiceImpl");
        serviceMap.put("IQuitEffectCallBizRpcService", "kd.hr.htm.business.domain.service.impl.quit.QuitEffectCallBizServiceImpl");
        serviceMap.put("IQuitHandleCheckService","kd.hr.htm.business.domain.service.impl.handle.QuitHandleCheckServiceImpl");
        serviceMap.put("IQuitStaffService", "kd.hr.htm.business.domain.service.impl.quit.QuitStaffServiceImpl");
        serviceMap.put("IHpfsDataDomainService", "kd.hr.htm.business.domain.service.impl.hpfs.HpfsDataDomainServiceImpl");
        serviceMap.put("IAdminTroLetterService", "kd.hr.htm.business.domain.service.impl.troletter.AdminTroLetterServiceImpl");
        serviceMap.put("IQuitHandleCheckSihcService","kd.hr.htm.business.domain.service.impl.handle.QuitHandleCheckSihcServiceImpl");
        serviceMap.put("IQuitHandleSihcService","kd.hr.htm.business.domain.service.impl.handle.QuitHandleSihcService");
        serviceMap.put("ISystemConfigService","kd.hr.htm.business.domain.service.impl.sihc.SystemConfigServiceImpl");
        serviceMap.put("IHaosDataDomainService", "kd.hr.htm.business.domain.service.impl.haos.HaosDataDomainServiceImpl");
        serviceMap.put("IBlackListService","kd.hr.htm.business.domain.service.impl.blacklist.BlackListServiceImpl");
        serviceMap.put("IQuitRevokeCallBizRpcService","kd.hr.htm.business.domain.service.impl.quit.QuitRevokeCallBizServiceImpl");
    }

    /**
     * The cast is unchecked: because of erasure, an object that does not implement T fails with
     * ClassCastException at the caller's assignment, not here. Example:
     * IActivityHandleService.class gives the key IActivityHandleService, which maps to
     * ActivityHandleServiceImpl.
     */
    public static <T> T getService(Class<T> clazz) {
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        // The map is checked first, so an entry here takes precedence over a platform service
        // registered under the same name.
        String className = serviceMap.get(serviceName);
        if (className == null) {
            Object service = kd.bos.service.ServiceFactory.getService(serviceName);
            if (service == null) {
                // The localized message is loaded by key ServiceFactory_0 from the hr-htm-business
                // resources, with the requested name filled into %s.
                throw new RuntimeException(String.format(ResManager.loadKDString("未找到“%s”对应的服务实现。", "ServiceFactory_0", "hr-htm-business", new Object[0]), serviceName));
            }
            return service;
        }
        // Only mapped names reach this line, and the object comes from TypesContainer keyed by the
        // implementation class name rather than being constructed here.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
