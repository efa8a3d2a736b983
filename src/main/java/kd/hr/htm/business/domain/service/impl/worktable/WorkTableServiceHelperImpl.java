package kd.hr.htm.business.domain.service.impl.worktable;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.htm.business.domain.service.worktable.IWorkTableServiceHelper;
import kd.hr.htm.common.utils.ObjectUtils;

/**
 * 工作台域|工作台服务辅助类
 */
public class WorkTableServiceHelperImpl implements IWorkTableServiceHelper {
    /**
     * 根据申请单行政组织、申请单业务组织、基础数据构造查询过滤器
     *
     * @param view               UI交互实例
     * @param baffiliateadminorg 行政组织字段
     * @param org                业务组织字段
     * @return 查询过滤器
     */
    @Override
    public QFilter getOrgFilter(IFormView view, String baffiliateadminorg, String org) {
        // Org selections are read from the cache of the parent view's parent. With no parent view,
        // or a parent without a parent, no filter is applied.
        IPageCache pageCache;
        if (view.getParentView() == null || view.getParentView().getParentView() == null) {
            return null;
        } else {
            pageCache = view.getParentView().getParentView().getPageCache();
        }
        List<Long> adminorgIdList = getMulBaseDataIdListByStr(pageCache.get("baffiliateadminorg"));
        List<Long> orgIdList = getMulBaseDataIdListByStr(pageCache.get("org"));
        boolean isAdminorgEmpty = adminorgIdList == null || adminorgIdList.size() == 0;
        boolean isOrgEmpty = orgIdList == null || orgIdList.size() == 0;
        // Both lists present gives an AND of the two conditions, and one present gives that
        // condition alone. Neither present returns null, meaning no org restriction.
        if (!isAdminorgEmpty && !isOrgEmpty) {
            return new QFilter(baffiliateadminorg, QCP.in, adminorgIdList)
                    .and(new QFilter(org, QCP.in, orgIdList));
        } else if (!isAdminorgEmpty) {
            return new QFilter(baffiliateadminorg, QCP.in, adminorgIdList);
        } else if (!isOrgEmpty) {
            return new QFilter(org, QCP.in, orgIdList);
        }
        return null;
    }

    /**
     * 获取查询组织数据id列表
     *
     * @param idsStr str
     * @return 数据列表
     */
    @Override
    public List<Long> getMulBaseDataIdListByStr(String idsStr) {
        // The cached value is a JSON array string of ids.
        return ObjectUtils.getObjectsFromJSONStr(idsStr, Long.class);
    }
}
