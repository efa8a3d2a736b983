// Stand-in for the host platform: permission checks; a user holds every permission in all organisations unless the host's part says otherwise.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.permission.api.HasPermOrgResult;

public final class PermissionServiceHelper {
    private static final Map<String, Boolean> ALLOWED = new ConcurrentHashMap<>();
    private static final Map<String, List<Long>> ORGS = new ConcurrentHashMap<>();

    private PermissionServiceHelper() {
    }

    private static String key(long userId, String entity, String permItemId) {
        return userId + "/" + entity + "/" + permItemId;
    }

    public static boolean checkPermission(Long userId, String appId, String formId, String permItemId) {
        return ALLOWED.getOrDefault(key(userId, formId, permItemId), true);
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entity, String permItemId) {
        return ALLOWED.getOrDefault(key(userId, entity, permItemId), true);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entity, String permItemId) {
        return new HasPermOrgResult(ORGS.get(key(userId, entity, permItemId)));
    }

    public static HasPermOrgResult getAuthorizedBizOrg(long userId, String orgViewType, String appId, String entity, String permItemId) {
        return new HasPermOrgResult(ORGS.get(key(userId, entity, permItemId)));
    }

    /** For the host's part: whether the user holds the permission item on the entity (form). */
    public static void setPermission(long userId, String entity, String permItemId, boolean allowed) {
        ALLOWED.put(key(userId, entity, permItemId), allowed);
    }

    /** For the host's part: the only organisations the user holds the permission item in. */
    public static void setPermOrgs(long userId, String entity, String permItemId, List<Long> orgIds) {
        ORGS.put(key(userId, entity, permItemId), orgIds);
    }

    /** For the host's part: back to every permission in all organisations. */
    public static void clear() {
        ALLOWED.clear();
        ORGS.clear();
    }
}
