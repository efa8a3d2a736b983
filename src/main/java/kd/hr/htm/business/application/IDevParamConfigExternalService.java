package kd.hr.htm.business.application;

/**
 * 参数配置-对外服务接口
 */
public interface IDevParamConfigExternalService {

    /**
     * 获取单例实例
     * @return 实例
     */
    static IDevParamConfigExternalService getInstance() {
        // Resolved by simple name through ServiceFactory, so every caller gets the same shared
        // instance.
        return ServiceFactory.getService(IDevParamConfigExternalService.class);
    }

    /**
     * 业务参数key-短信白名单开关
     */
    String SMS_WHITELIST_ENABLE = "sms_whitelist_enable";

    /**
     * 业务参数key-短信白名单
     */
    String SMS_WHITELIST_STR = "sms_whitelist_str";

    /**
     * 业务参数key-预计离职天数列表
     */
    String EXPECT_QUIT_DAYS = "htm_expectquitdays";

    /**
     * 根据业务参数key获取业务参数值
     * @param key 业务参数key
     * @return 业务参数值
     */
    String getValueByKey(String key);

    /**
     * 根据业务参数key获取业务参数值
     * @param key 业务参数key
     * @param defaultVal 业务参数为空时返回的默认值
     * @return 业务参数值
     */
    String getValueByKey(String key, String defaultVal);
}
