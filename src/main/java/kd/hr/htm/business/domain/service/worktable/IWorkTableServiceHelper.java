package kd.hr.htm.business.domain.service.worktable;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.htm.business.domain.service.ServiceFactory;

/**
 * 工作台帮助类
 */
public interface IWorkTableServiceHelper {

    /**
     * 获取当前类实例
     * @return 工作台帮助类实例
     */
    static IWorkTableServiceHelper getInstance() {
        // Resolves the implementation through ServiceFactory, so callers never construct the
        // helper directly.
        return ServiceFactory.getService(IWorkTableServiceHelper.class);
    }
    /**
     * 获取组织权限控制
     *
     * @param formView
     * @param baseOrgField
     * @param baseDataField
     * @return 组织过滤条件
     */
    QFilter getOrgFilter(IFormView formView, String baseOrgField, String baseDataField);

    /**
     * 获取multipleBaseData控件字段对应的id集合
     *
     * @param str multipleBaseData字段值
     * @return 多少到多的id集合
     */
    List<Long> getMulBaseDataIdListByStr(String str);
}
