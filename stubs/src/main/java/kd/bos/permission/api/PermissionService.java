// Stand-in for the host platform: the permission service reached through kd.bos.service.ServiceFactory.
package kd.bos.permission.api;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public interface PermissionService {
    /** The filter that limits the rows the user may see; {@code null} for no limit. */
    QFilter getDataPermWithOrg(long userId, String appId, String entity, Map<String, Object> customParams);
}
