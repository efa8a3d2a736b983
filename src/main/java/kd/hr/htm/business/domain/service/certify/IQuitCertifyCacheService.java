package kd.hr.htm.business.domain.service.certify;

import java.util.concurrent.TimeUnit;

import kd.hr.htm.business.domain.service.ServiceFactory;

/**
 * 离职证明 缓存服务接口
 */
public interface IQuitCertifyCacheService {

    /**
     * Resolves the implementation through ServiceFactory. The printed flag and the print info are
     * set and removed by separate methods. All ids are primitive long, so a null id cannot be
     * passed. The timed variant takes an int timeout together with a TimeUnit.
     */
    static IQuitCertifyCacheService getInstance(){
        return ServiceFactory.getService(IQuitCertifyCacheService.class);
    }

    /**
     * @description
     * <p>缓存已打印标识信息，注意：同一个单据只会打印一次成功，第一次处理成功后缓存该信息</p>
     * @param certifyId 离职证明表单ID
     */
    void setCacheByPrint(long certifyId);


    /**
     * @description
     * <p>缓存已打印标识信息，注意：同一个单据只会打印一次成功，第一次处理成功后缓存该信息</p>
     * @param certifyId 离职证明表单ID
     * @param timeout 超时时长
     * @param timeUnit 超时时间单位
     */
    void setCachePrintWithTime(long certifyId, int timeout, TimeUnit timeUnit);

    /**
     * 是否已打印，已打印才是待处理
     * @param certifyId 离职证明表单id
     * @return 是否已打印
     */
    boolean getIsPrintedCache(long certifyId);

    /**
     * 删除已打印标识
     * @param certifyId 离职证明表单ID
     */
    void removePrintedCache(long certifyId);

    /**
     * @description
     * <p>将打印人员和打印时间缓存在缓存中</p>
     * @param certifyId 离职证明表单ID
     * @param printInfo 打印人员和时间
     */
    void setPrintInfo(long certifyId, String printInfo);

    /**
     * @description
     * <p>获取人员和打印时间</p>
     * @param certifyId 离职证明表单ID
     */
    String getPrintInfo(long certifyId);

    /**
     * @description
     * 删除人员和时间缓存
     * @param certifyId 离职证明表单ID
     */
    void removePrintInfo(long certifyId);
}
