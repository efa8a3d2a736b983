package kd.hr.htm.business.domain.service.handle;

import java.util.List;
import java.util.Map;

import kd.hr.htm.business.domain.service.ServiceFactory;

public interface IQuitHandleSihcService {

	/**
	 * Both builders return lists of field maps, each for one quit apply id.
	 */
	static IQuitHandleSihcService getInstance() {
		return ServiceFactory.getService(IQuitHandleSihcService.class);
	}

	/**
	 * 构建转档函生成参数
	 * @param quitapplyId 离职申请id
	 * @return 转档函参数
	 */
	List<Map<String, Object>> getFileTransLetterMap(Long quitapplyId);

	/**
	 * 构建介绍信生成参数
	 * @param quitapplyId 离职申请id
	 * @return 介绍信参数
	 */
	List<Map<String, Object>> getAdmIntroLetterMap(Long quitapplyId);

}
