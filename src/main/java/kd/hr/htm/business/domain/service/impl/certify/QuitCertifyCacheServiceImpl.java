/*
 * Keeps short-lived Redis flags for quit certificates, separate from their stored print data.
 * Every key is built per call from the current request's tenant id, the fixed text "hrhtm" and the
 * certificate id. Print-info keys add "info" before the id. The "printed" flag and the print info
 * therefore never share a key and can be set, read and removed on their own.
 */
package kd.hr.htm.business.domain.service.impl.certify;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.redis.RedisSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.htm.business.domain.service.certify.IQuitCertifyCacheService;

/**
 * description: cache service for quit certify
 */
public class QuitCertifyCacheServiceImpl implements IQuitCertifyCacheService {

    private static final Log LOGGER = LogFactory.getLog(QuitCertifyCacheServiceImpl.class);
    /**
     * One sessionless Redis cache per service instance, shared by the flag methods and the
     * print-info methods.
     */
    private RedisSessionlessCache sessionCache = new RedisSessionlessCache(null);

    @Override
    public void setCacheByPrint(long certifyId) {
        // The flag only marks presence; readers test for a non-null value, never for "1" itself.
        sessionCache.put(getKey(certifyId), "1", 60, TimeUnit.SECONDS); // cache for only 60 seconds
    }

    @Override
    public void setCachePrintWithTime(long certifyId, int timeout, TimeUnit timeUnit) {
        sessionCache.put(getKey(certifyId), "1", timeout, timeUnit);
    }

    /**
     * Example: for certify id 12 the key ends in "hrhtm12", after the tenant id of the current
     * request, so the same id under another tenant gets a different key.
     */
    private String getKey(long certifyId) {
        final StringBuilder sb = new StringBuilder();
        sb.append(RequestContext.get().getTenantId());   // tenantId
        sb.append("hr");
        sb.append("htm");
        sb.append(certifyId);                         // certify id
        return sb.toString();
    }

    @Override
    public boolean getIsPrintedCache(long certifyId) {
        // An expired or removed flag reads as null, so this returns false once the timeout set at
        // put time has passed.
        return sessionCache.get(getKey(certifyId)) != null;
    }

    @Override
    public void removePrintedCache(long certifyId) {
        sessionCache.remove(getKey(certifyId));
    }

    @Override
    public void setPrintInfo(long certifyId, String value) {
        // Print info lives far longer than the 60-second printed flag and under its own key.
        sessionCache.put(getPrintKey(certifyId), value, 8, TimeUnit.HOURS);// cache for 8 hours
    }

    @Override
    public String getPrintInfo(long certifyId) {
    	String key = getPrintKey(certifyId);
        String value = sessionCache.get(key);
        // Logs a null value when the entry is missing or expired.
        LOGGER.info("QuitCertifyCacheServiceImpl.getPrintInfo,key:{},value:{}", key, value);
        return value;
    }

    @Override
    public void removePrintInfo(long certifyId) {
        sessionCache.remove(getPrintKey(certifyId));
    }

    /**
     * Example: certify id 12 gives a key ending in "hrhtminfo12", so it never matches the
     * "hrhtm12" flag key of the same certificate.
     */
    private String getPrintKey(long certifyId) {
        final StringBuilder sb = new StringBuilder();
        sb.append(RequestContext.get().getTenantId());  // tenantId
        sb.append("hr");
        sb.append("htm");
        sb.append("info");                 // info
        sb.append(certifyId);              // quit certify id
        return sb.toString();
    }
}
