/*
 * Checks whether the current user holds an operation permission on a page. It resolves the
 * operation number to a perm_permitem record, then asks PermissionServiceHelper about that item's
 * id.
 */
package kd.hr.htm.business.domain.repository;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.htm.common.utils.ObjectUtils;

public class PermissionRepository  {
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("perm_permitem");
    private static final PermissionRepository PERMISSION_REPOSITORY = new PermissionRepository();

    public static PermissionRepository getInstance() {
        return PERMISSION_REPOSITORY;
        }

        /**
         * Passes a null appid, so the check runs under the default application "htm".
         */
        public boolean checkOperatePermission(String pageId, String operateNumber){
            return checkOperatePermission(pageId,operateNumber,null);
        }

        /**
         * If no permission item has this number, the method returns true without checking the
         * user. Otherwise the item's id is checked for the current user under appid, or under
         * "htm" when appid is empty.
         */
        public boolean checkOperatePermission(String pageId,String operateNumber,String appid) {
            DynamicObject query = SERVICE_HELPER.queryOne(new QFilter[]{new QFilter("number", QCP.equals, operateNumber)});
            if(ObjectUtils.isEmpty(query)){
                return true;
            }
            String appId = HRStringUtils.isEmpty(appid) ? "htm" : appid;
            return PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), appId, pageId, query.getString("id"));
        }
}
