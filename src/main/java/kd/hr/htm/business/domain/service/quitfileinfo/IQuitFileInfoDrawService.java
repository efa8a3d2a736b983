package kd.hr.htm.business.domain.service.quitfileinfo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.htm.business.domain.service.ServiceFactory;
import kd.sdk.hr.htm.common.dto.DrawFormFieldDto;

/**
 * @description 提供生成单据信息的通用方法
 *
 */
public interface IQuitFileInfoDrawService {
    /**
     * 获取实例
     *
     * @return 实例
     */
    static IQuitFileInfoDrawService getInstance() {
        // Looked up by interface class through ServiceFactory. Drawing runs from field
        // descriptions in the form of a List of Maps: getAllFieldList and getDrawContainerFielList
        // turn them into DrawFormFieldDto lists, and registDynamicProps registers those DTOs on a
        // MainEntityType. getQuitFileInfoValue takes a boxed Long id.
        return ServiceFactory.getService(IQuitFileInfoDrawService.class);
    }

    /**
     * 根据业务执行逻辑，获取动态单据控件
     *
     * @param param 表单显示参数
     * @return map 返回图标控件
     */
    Map<String, Object> getContentByFormParameter(FormShowParameter param);

    /**
     * 获得Flex布局控件属性
     *
     * @param keyValues 单据字段信息
     * @param flexId    面板控件标识
     * @return Flex布局控件属性
     */
    Map<String, Object> getFlexDetail(List<Map<String, Object>> keyValues, String flexId);

    /**
     * 构建基础面板/预览面板
     *
     * @param keyValues 单据字段信息
     * @param flexId    面板控件标识
     * @return 面板控件属性
     */
    Map<String, Object> getFiledSetPaneAp(List<Map<String, Object>> keyValues, String flexId);

    /**
     * 构建卡片面板 单据的预览面板
     *
     * @param keyValues 单据字段信息
     * @return FieldsetPanelAp
     */
    FieldsetPanelAp getGroupFiledSetPaneAp(List<Map<String, Object>> keyValues);

    /**
     * 构建布局
     *
     * @param keyValues 单据字段信息
     * @return FlexPanelAp
     */
    FlexPanelAp getGroupAp(List<Map<String, Object>> keyValues);

    /**
     * 用来构建表单控件子类属性的
     *
     * @param keyValues 字段信息
     * @return fileds 返回字段封装集合
     */
    List<DrawFormFieldDto> getDrawContainerFielList(List<Map<String, Object>> keyValues);


    /**
     * 用来获取所有字段的描述模板
     *
     * @param keyValues 字段信息集合
     * @return 字段封装集合
     */
    List<DrawFormFieldDto> getAllFieldList(List<Map<String, Object>> keyValues);


    /**
     * 注册单据控件
     *
     * @param entityType 实体类型
     * @param fields     增加的字段
     */
    void registDynamicProps(MainEntityType entityType, List<DrawFormFieldDto> fields);

    /**
     * 封装预览单据的数据
     *
     * @param employeeId 员工id
     * @return result 返回封装数据对象
     */
    DynamicObject getQuitFileInfoValue(Long employeeId);
}
