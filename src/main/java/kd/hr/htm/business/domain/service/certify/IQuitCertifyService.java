package kd.hr.htm.business.domain.service.certify;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.htm.business.domain.service.ServiceFactory;

/**
 * description: 离职证明Service
 *
 */
public interface IQuitCertifyService {
    /**
     * Resolves the implementation through ServiceFactory by interface type.
     */
    static IQuitCertifyService getInstance() {
        return ServiceFactory.getService(IQuitCertifyService.class);
    }

    /**
     * 表单预览时更新离职证明
     */
    @Deprecated
    void updateCertifyByPreview(DynamicObject certify);

    /**
     * 列表预览时更新离职证明
     */
    void updateCertifyByListPreview(Long id, String operationNumber);

    /**
     * Preview update that takes both the quit apply id and the certify id, whereas the list
     * preview takes only one id.
     */
    void updateCertifyByHandCertifyLogPreview(Long quitApplyId, Long certifyId, String operationNumber);

    /**
     * Deprecated together with updateCertifyByPreview.
     */
    @Deprecated
    void updateQuitApplyAndCertifyByPrint(DynamicObject certify);

    /**
     * 线上生成证明，并完成打印
     * @param certify 离职证明
     */
    void completePrint(DynamicObject certify);

    /**
     * 获取证明序号
     * @param certifyId 离职证明id
     * @param quitApplyId 离职申请id
     * @return 序号
     */
    String getCertifyNumber(long certifyId, long quitApplyId);

    /**
     * @description
     * 根据离职申请ID获取已经完成的离职证明序列
     *
     * @param quitApplyId
     * @return 返回多个离职证明的对象集合
     */
    List<HashMap<String,Object>> getCertifyAllNumber(Long quitApplyId);

    /**
     * 判断离职证明状态和更新时间
     *
     * @param quitApply 离职申请单
     * @return 是否函授、是否打印Map
     */
    Map<String, Date> getIsCom(DynamicObject quitApply);

    /**
     * @description
     * <p>获取对应单据最后一次操作的日志信息，如果没有则返回null</p>
     *
     * @param quitCertifyId 离职证明表单id
     * @param opreation 离职证明日志操作类型
     * @return 离职证明日志数据包
     */
    DynamicObject getCertifyLogByLastOpt(Long quitCertifyId, String opreation);

    /**
     * 根据离职证明对象，获取打印证明状态（未打印、已打印+未归档、已归档、已终止）
     *
     * @param certify 离职证明
     * @return 打印证明状态标识
     */
    String getPrintCertifyStatusFlag(DynamicObject certify);

    /**
     * 打开ts签署证明页面
     * @param event 打开证明页面事件对象
     * @param selectedRows 选中行数据
     * @param listView 当前列表视图
     * @param needPrint true-需要去模版生成离职证明文件，反之不需要
     */
    void openCertifyValidate(AfterDoOperationEventArgs event,
                             ListSelectedRowCollection selectedRows,
                             HRDataBaseList listView, boolean needPrint);

    /**
     * The row id is typed Object, so the selection value is passed through without conversion.
     */
    void showCertifyDeatilPage(IFormView view, Object selectRowId);

    /**
     * Takes the same arguments as openCertifyValidate except needPrint.
     */
    void confirmFinishValidate(AfterDoOperationEventArgs event,
                               ListSelectedRowCollection selectedRows,
                               HRDataBaseList listView);

    /**
     * Takes both the plugin and the view. selectRowId is an Object here, as in
     * showCertifyDeatilPage.
     */
    void dealCertifyDialog(AfterDoOperationEventArgs event, AbstractFormPlugin plugin,
            IFormView view, Object selectRowId, boolean needFrontOp);

}
