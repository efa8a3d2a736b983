/*
 * Checks whether the current request's user holds a permission item on a form, scoped to an
 * application found by its number. Both check methods get the application id through
 * getBizAppInfo, then pass user id, application id, form id and item id to the platform permission
 * service.
 */
package kd.hr.htm.business.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class HtmPermissionUtil {

    private static final String BOS_DEVPORTAL_BIZAPP="bos_devportal_bizapp";
    private static final String HSSC_APP_KEY = "hssc";
    /**
     * Created once when the class loads and shared by every lookup in this class. It is bound to
     * the bos_devportal_bizapp entity.
     */
    private static final HRBaseServiceHelper BOS_DEVPORTAL_BIZAPP_SERVICEHELPER =
            new HRBaseServiceHelper(BOS_DEVPORTAL_BIZAPP);


    /**
     * Method description:检验指定实体下权限项的权限
     * @param formId 业务对象标识(实体标识)
     * @param itemId 权限项标识
     * @return 判断结果. true有权限，false没权限。
     */
    public static boolean checkPermission(String formId, String itemId) {
        Long userId = RequestContext.get().getCurrUserId();
        // Permission is scoped to the application whose number is "hssc". Only its "id" field is
        // queried.
        String appId = getBizAppInfo(HSSC_APP_KEY, "id").getString("id");
        return PermissionServiceHelper.checkPermission(userId, appId, formId, itemId);
    }

    /**
     * Filters on "number" equal to bizAppNumber. With an empty selectProperties it loads the whole
     * object; otherwise only the listed fields are queried. For example, passing "id" returns an
     * object read with getString("id").
     */
    public static DynamicObject getBizAppInfo(String bizAppNumber, String selectProperties) {
        QFilter qFilter = new QFilter("number", "=", bizAppNumber);
        if (HRStringUtils.isEmpty(selectProperties)) {
            return BOS_DEVPORTAL_BIZAPP_SERVICEHELPER.loadDynamicObject(qFilter);
        } else {
            return BOS_DEVPORTAL_BIZAPP_SERVICEHELPER.queryOne(selectProperties, qFilter);
        }
    }

    /**
     * Works the same way as checkPermission, but the application scope is the record numbered
     * "htm".
     */
    public static boolean checkHtmPermission(String formId, String itemId) {
        Long userId = RequestContext.get().getCurrUserId();
        String appId = getBizAppInfo("htm", "id").getString("id");
        return PermissionServiceHelper.checkPermission(userId, appId, formId, itemId);
    }
}
