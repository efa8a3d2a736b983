// Stand-in for the host platform: turns a stored image path into a full address.
package kd.hr.hbp.common.util;

import kd.bos.url.UrlService;

public class HRImageUrlUtil {

    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http")) {
            return path;
        }
        return UrlService.getDomainContextUrl() + (path.startsWith("/") ? path : "/" + path);
    }
}
