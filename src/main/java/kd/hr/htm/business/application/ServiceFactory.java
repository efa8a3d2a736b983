/*
 * Maps interface simple names to implementation class names and returns a singleton instance of
 * the mapped class from TypesContainer. Each interface's static getInstance calls in through the
 * Class overload.
 */
package kd.hr.htm.business.application;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * 服务工厂(为了获取对象方式统一)
 */
public class ServiceFactory {
	
	/**
	 * Keyed by simple name only, so the package of the requested interface plays no part. It is
	 * filled once in the static block and only read afterwards.
	 */
	private static Map<String, String> serviceMap;
	
	static {
		serviceMap = new HashMap<String, String>();
		serviceMap.put("IQuitApplyApplication", "kd.hr.htm.business.application.impl.QuitApplyApplicationImpl");
		serviceMap.put("IHtmToHrcsAppService", "kd.hr.htm.business.application.impl.HtmToHrcsAppServiceImpl");
		serviceMap.put("IDevParamConfigExternalService", "kd.hr.htm.business.application.impl.DevParamConfigExternalServiceImpl");
		serviceMap.put("IHrmpExternalService", "kd.hr.htm.business.application.impl.HrmpExternalServiceImpl");
		serviceMap.put("IQueryVidService", "kd.hr.htm.business.application.impl.QueryVidServiceImpl");
		serviceMap.put("IQuitShareService", "kd.hr.htm.business.application.impl.QuitShareServiceImpl");

	}
	
	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> clazz) {
		// The cast is unchecked. A mapped class that does not implement T fails with
		// ClassCastException at the caller's assignment, not here.
		return (T)getService(clazz.getSimpleName());		
	}
	
	public static Object getService(String serviceName) {
		String className = serviceMap.get(serviceName);
		// A name with no entry, such as an interface whose getInstance runs before it is
		// registered here, ends in a RuntimeException with a localized message.
		if(className == null) {
			throw new RuntimeException(String.format(ResManager.loadKDString("未找到“%s”对应的服务实现。", "ServiceFactory_0", "hr-htm-business", new Object[0]), serviceName));
		}
		return TypesContainer.getOrRegisterSingletonInstance(className);		
	}

}
