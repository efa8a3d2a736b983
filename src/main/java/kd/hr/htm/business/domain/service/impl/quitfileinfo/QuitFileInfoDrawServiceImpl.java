/*
 * Builds the layout of a dynamic form that shows an employee's leaving-file record, working from a
 * list of field description maps. Each map becomes a DrawFormFieldDto in getDrawContainerFielList.
 * Base-data fields get their entity id there, from a built-in table that a plugin can extend. The
 * DTOs are then laid out in either a flex panel or a fieldset panel, and only the panel's
 * generated "items" are returned, under a container id the caller gives. registDynamicProps
 * registers the same DTOs as properties on an entity type, and getQuitFileInfoValue loads one
 * employee's stored record, again with plugin-supplied extra properties.
 */
package kd.hr.htm.business.domain.service.impl.quitfileinfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.htm.business.domain.repository.QuitFileInfoHelper;
import kd.hr.htm.business.domain.service.quitfileinfo.IQuitFileInfoDrawService;
import kd.hr.htm.common.bean.builder.LableApFactory;
import kd.hr.htm.common.utils.GenerateFieldUtils;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.sdk.hr.htm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.htm.service.IExtendsBaseDataMapService;

/**
 * @Description 离职档案信息-动态表单字段绘制
 **/
public class QuitFileInfoDrawServiceImpl implements IQuitFileInfoDrawService {


    /**
     * Key of the nested panel that takes the place of the "billno" field in both layouts.
     */
    private static final String BILLNO_FLEX = "billnoflex";
    @Override
    public Map<String, Object> getContentByFormParameter(FormShowParameter formShowParameter) {
        // The "params" custom parameter must hold a JSON string, since a value of any other type
        // fails this cast; the parsed JSON object is returned as the map.
        String tabInfo =(String)formShowParameter.getCustomParam("params");
        return SerializationUtils.fromJsonString(tabInfo, Map.class);
    }

    @Override
    public Map<String, Object> getFlexDetail(List<Map<String, Object>> fields,String flexId){
        // The whole panel is built, but only its generated child controls are kept, attached to
        // the caller's existing container id, so no new panel is sent.
        FlexPanelAp headAp = getGroupAp(fields);
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", flexId);
        mapHead.put("items", headAp.createControl().get("items"));
        return mapHead;
    }
    @Override
    public Map<String, Object> getFiledSetPaneAp(List<Map<String, Object>> fields,String flexId) {
        // Same as getFlexDetail, but the children are generated by a fieldset panel, which places
        // quitreasondetail on a full line instead of at a fixed width.
        FieldsetPanelAp fieldsetPanelAp = getGroupFiledSetPaneAp(fields);
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", flexId);
        mapHead.put("items", fieldsetPanelAp.createControl().get("items"));
        return mapHead;
    }

    @Override
    public FieldsetPanelAp getGroupFiledSetPaneAp(List<Map<String, Object>> fields) {
        List<DrawFormFieldDto> list = getDrawContainerFielList(fields);
        return generateFieldsetPane(list);
    }

    @Override
    public FlexPanelAp getGroupAp(List<Map<String, Object>> fields) {
        List<DrawFormFieldDto> list = getDrawContainerFielList(fields);
        return generateFlexField(list);
    }

    @Override
    public List<DrawFormFieldDto> getDrawContainerFielList(List<Map<String, Object>> fields ) {
        // Each map must supply "number", "displayname", "type", "isedit" and "isrequired". The
        // last two are cast to Boolean, so values of other types throw. The whole map is kept as
        // propMap, and "number" serves as both field key and alias.
        List<DrawFormFieldDto> dffds = fields.stream().map(field ->
                new DrawFormFieldDto()
                        .setField(field.get("number"))
                        .setName(field.get("displayname"))
                        .setClassSimpleName(FieldTypeEnum.geCodeByFieldType(field.get("type")).getCodeSimpleName())
                        .setLock((Boolean) field.get("isedit"))
                        .setMustInput((Boolean) field.get("isrequired"))
                        .setPropMap(field).setAlias(field.get("number")))
                .collect(Collectors.toList());
        // Default entity for each base-data field number; cmphis and dephis both resolve to the
        // same entity.
        Map<String, String> baseDataMap = new HashMap<>();
        baseDataMap.put("quitapply","htm_quitapply");
        baseDataMap.put("quittype","htm_quittypenew");
        baseDataMap.put("baselocation","hbss_workplace");
        baseDataMap.put("cmphis","haos_adminorghr");
        baseDataMap.put("dephis","haos_adminorghr");
        baseDataMap.put("jobhis","hbjm_jobhr");
        baseDataMap.put("poshis","hbpm_positionhr");
        baseDataMap.put("quitreason","htm_quitreason");
        baseDataMap.put("employee","hrpi_employee");
        // The proxy lets registered plugins take part through the callback below, which is the
        // only place the defaults can change.
        HRPluginProxy<IExtendsBaseDataMapService> hrPluginProxy = HRPlugInProxyFactory
                .create(null,IExtendsBaseDataMapService.class,"kd.sdk.hr.htm.service.IExtendsBaseDataMapService",null);

        // A non-null tuple maps a field number to an entity id, and because put replaces, it
        // overrides a default for the same key. The callback's null result is not used.
        hrPluginProxy.callReplace(hrPlugin -> {
            Tuple<String, String> tuple = hrPlugin.getTuple();
            if (Objects.nonNull(tuple)) {
                baseDataMap.put(tuple.item1,tuple.item2);
            }
            return null;
        });

        // Only base-data rows receive an entity id; a base-data field whose number is not in the
        // map gets null.
        dffds.forEach(row->{
            if(row.getClassSimpleName().equals(FieldTypeEnum.BASE_DATA.getCodeSimpleName()))
                row.setBaseEntityId(baseDataMap.get(row.getField()));
        });
        return dffds;
    }

    @Override
    public List<DrawFormFieldDto> getAllFieldList(List<Map<String, Object>> fields) {
        List<DrawFormFieldDto> list = new ArrayList<>();
        // Returns a new ArrayList holding the converted rows, so the caller can change the list.
        list.addAll(getDrawContainerFielList(fields));
        return list;
    }

    /**
     * Controls are added in list order. Every one except billno gets id and key equal to the field
     * number and fires update events.
     */
    public FlexPanelAp generateFlexField(List<DrawFormFieldDto> dfdt) {
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey("headAp");

        dfdt.forEach(row -> {
            FieldAp fieldAp = new FieldAp();
            fieldAp.setId(row.getField());
            fieldAp.setKey(row.getField());
            fieldAp.setName(new LocaleString(row.getName()));
            fieldAp.setFireUpdEvt(true);
            // For billno, a 258px column panel with two labels replaces the field: a 30px label,
            // then a clickable label in blue. The early return skips the rest of the loop body, so
            // the FieldAp built above is dropped.
            if ("billno".equals(row.getField())){
                FlexPanelAp billnoFlex = new FlexPanelAp();
                billnoFlex.setKey(BILLNO_FLEX);
                billnoFlex.setWidth(new LocaleString("258px"));
                billnoFlex.setDirection("column");
                LabelAp labelAp = new LableApFactory.Builder("billnoid").setBackColor("#FFFFFF").setLabel("billnoid").setHeight("30px").build();
                billnoFlex.getItems().add(labelAp);
                LabelAp labelAp2 = new LableApFactory.Builder("billnoval").setBackColor("#FFFFFF").setClickable().setForeColor("#0E5FD8").setLabel("billnoval").build();
                billnoFlex.getItems().add(labelAp2);
                headPanelAp.getItems().add(billnoFlex);
                return;
            }
            // In the flex layout the reason detail field is widened to 750px.
            if (row.getField().equals("quitreasondetail")){
                fieldAp.setWidth(new LocaleString("750px"));

            }
            // The executor, given the row and no entity type, fills in the control according to
            // the field's type before it is added.
            GenerateFieldUtils.generateExcutor(row,null,fieldAp).create();
            headPanelAp.getItems().add(fieldAp);
        });
        return headPanelAp;
    }
    /**
     * Mirrors generateFlexField, step for step, but builds a fieldset panel.
     */
    public FieldsetPanelAp generateFieldsetPane(List<DrawFormFieldDto> dfdt) {
        FieldsetPanelAp headPanelAp = new FieldsetPanelAp();
        headPanelAp.setKey("headAp");

        dfdt.forEach(row -> {
            FieldAp fieldAp = new FieldAp();
            fieldAp.setId(row.getField());
            fieldAp.setKey(row.getField());
            fieldAp.setName(new LocaleString(row.getName()));
            fieldAp.setFireUpdEvt(true);
            if ("billno".equals(row.getField())){
                FlexPanelAp billnoFlex = new FlexPanelAp();
                billnoFlex.setKey(BILLNO_FLEX);
                billnoFlex.setWidth(new LocaleString("258px"));
                billnoFlex.setDirection("column");
                LabelAp labelAp = new LableApFactory.Builder("billnoid").setBackColor("#FFFFFF").setLabel("billnoid").setHeight("30px").build();
                billnoFlex.getItems().add(labelAp);
                LabelAp labelAp2 = new LableApFactory.Builder("billnoval").setBackColor("#FFFFFF").setClickable().setForeColor("#0E5FD8").setLabel("billnoval").build();
                billnoFlex.getItems().add(labelAp2);
                headPanelAp.getItems().add(billnoFlex);
                return;
            }
            if (row.getField().equals("quitreasondetail")){
                // In the fieldset layout the reason detail field takes a full line instead of a
                // fixed width.
                fieldAp.setFullLine(true);

            }
            GenerateFieldUtils.generateExcutor(row,null,fieldAp).create();
            headPanelAp.getItems().add(fieldAp);
        });
        return headPanelAp;
    }
    /**
     * 加载所有动态属性
     * @param mainType
     * @param fieldList
     */
    @Override
    public void registDynamicProps(MainEntityType mainType, List<DrawFormFieldDto> fieldList) {

        // An empty list returns at once and registers nothing.
        if(CollectionUtils.isEmpty(fieldList))
            return;

        for (DrawFormFieldDto drawFormField : fieldList){
            // Here the executor gets the entity type and no control, so it adds a property rather
            // than filling a layout control.
            GenerateFieldUtils.generateExcutor(drawFormField,mainType,null).addProp();

        }

    }
    @Override
    public DynamicObject getQuitFileInfoValue(Long employeeid) {
        // 根据员工id查询动态对象
        QFilter[] qFilters = {new QFilter("employee", "=", employeeid)};
        // Fixed query properties; quitapply.billno reads the number through the quitapply
        // reference.
        StringBuilder propStr = new StringBuilder("contractenddate,lastworkdate,quittype,quitreason,whereabouts,quitreasondetail,aphone,aemail,employee,quitapply.billno");
        HRPluginProxy<IExtendsBaseDataMapService> hrPluginProxy = HRPlugInProxyFactory
                .create(null, IExtendsBaseDataMapService.class, "kd.sdk.hr.htm.service.IExtendsBaseDataMapService", null);
        hrPluginProxy.callReplace(hr -> {

            // A plugin may return further properties, which are appended after a comma so the
            // query string stays well formed.
            if (HRStringUtils.isNotEmpty(hr.getExtPropStr())) {
                propStr.append(",").append(hr.getExtPropStr());
            }
            return null;
        });

        // Records are matched by employee id alone.
        DynamicObject[] quitFileInfos = QuitFileInfoHelper.getInstance().query(propStr.toString(), qFilters);
        // With no match, an empty object is returned in place of null. With several matches, the
        // first record the query returns is used.
        return quitFileInfos.length == 0 ? QuitFileInfoHelper.getInstance().generateEmptyDynamicObject():quitFileInfos[0];
    }










}
