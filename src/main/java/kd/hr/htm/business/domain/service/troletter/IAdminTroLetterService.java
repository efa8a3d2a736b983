package kd.hr.htm.business.domain.service.troletter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.htm.business.domain.service.ServiceFactory;

/**
 * @description: 行政交接服务
 *
 */
public interface IAdminTroLetterService {
    /**
     * 获取实例
     *
     * @return 实例
     */
    static IAdminTroLetterService getInstance() {
        // Looked up by interface class through ServiceFactory.
        // getFileTransLetterHandleByQuitApplyId takes a primitive long, while
        // getAdminTroLetterLogByLastOpt and updateAdminTroLetterByHandLogPreview take boxed Long
        // ids, so a null Long passed to the first throws NullPointerException on unboxing. The
        // validation methods work on AfterDoOperationEventArgs and ListSelectedRowCollection from
        // a list plugin. isuAdminTroLetterValidate and openAdminTroLetterValidate also take a
        // boolean flag, which confirmFinishValidate does not. Letter content has two update paths:
        // the hand path takes the letter id, the log id and the last operation, and the automatic
        // path takes the letter object itself.
        return ServiceFactory.getService(IAdminTroLetterService.class);
    }


    /**
     * 单据操作-单据处理校验
     *
     * @param args
     * @param selectedRows
     * @param list
     * @param isQuitHand
     */
    void isuAdminTroLetterValidate(AfterDoOperationEventArgs args, ListSelectedRowCollection selectedRows,
                                   HRDataBaseList list, boolean isQuitHand);


    /**
     * 确认完成-单据处理校验
     *
     * @param args
     * @param selectedRows
     * @param list
     */
    void confirmFinishValidate(AfterDoOperationEventArgs args, ListSelectedRowCollection selectedRows,
                               HRDataBaseList list);


    /**
     * @param view
     * @param pkId
     * @return void
     * @description 展示界面
     */
    void showAdminTroLetterDetailPage(IFormView view, Object pkId);

    /**
     * @param e
     * @param plugin
     * @param view
     * @param pkId
     * @param isQuitHand
     * @return void
     * @description 行政交接函对话框处理
     */
    void dealTroLetterDialog(AfterDoOperationEventArgs e, AbstractFormPlugin plugin,
                             IFormView view, Object pkId, boolean isQuitHand);

    /**
     * @param troLetter
     * @return 打印状态标识
     * @description 获取交接函行政单据打印状态
     */
    String getPrintTroLetterStatusFlag(DynamicObject troLetter);

    /**
     * @param troLetter
     * @return void
     * @description 更新交接函离职申请单行政单据打印状态
     */
    void updateQuitApplyAndAdminTroLetterByPrint(DynamicObject troLetter);


    /**
     * @param troLetterPkId
     * @param operate       动态属性 操作
     * @return 交接函日志对象
     * @description 获取交接函日志
     */
    DynamicObject getAdminTroLetterLogByLastOpt(Long troLetterPkId, String operate);

    /**
     * @param letterPkId 交接函单据id
     * @param logId
     * @param lastOpt
     * @return void
     * @description 手动时更新交接函内容
     */
    void updateAdminTroLetterByHandLogPreview(Long letterPkId, Long logId, String lastOpt);


    /**
     * @param troLetter
     * @return void
     * @description 自动时更新交接函内容
     */
    void updateAdminTroLetterByPreview(DynamicObject troLetter);

    /**
     * @param args
     * @param selectedRows
     * @param list
     * @param isQuitHand
     * @return void
     * @description 打开行政交接页面校验
     */
    void openAdminTroLetterValidate(AfterDoOperationEventArgs args, ListSelectedRowCollection selectedRows,
                                    HRDataBaseList list, boolean isQuitHand);

    /**
     * @param quitApplyId
     * @return 行政移交函记录
     * @description 根据离职申请单获取行政移交函记录
     */
    DynamicObject getFileTransLetterHandleByQuitApplyId(long quitApplyId);
}
