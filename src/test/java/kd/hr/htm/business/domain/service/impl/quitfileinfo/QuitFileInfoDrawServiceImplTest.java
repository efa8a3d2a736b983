/*
 * Tests of the quit file draw service. The service turns field maps (number, display name, type,
 * edit and required flags) into panel control maps, field DTOs and dynamic entity properties, and
 * it reads back a person's quit file. An extension registered before each test maps socialarea to
 * base data hbss_socialarea. The assertions show that this mapping is used both when drawing
 * controls and when loading the file.
 */
package kd.hr.htm.business.domain.service.impl.quitfileinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.business.domain.service.quitfileinfo.IQuitFileInfoDrawService;
import kd.hr.htm.example.QuitExample;
import kd.sdk.hr.htm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.htm.service.IExtendsBaseDataMapService;

class QuitFileInfoDrawServiceImplTest extends HostTestSupport {

    private final IQuitFileInfoDrawService service = IQuitFileInfoDrawService.getInstance();

    /** The quit file tab's fields as the page settings give them. */
    private final List<Map<String, Object>> fields = List.of(
            Map.of("number", "billno", "displayname", "Bill no.", "type", "text", "isedit", true, "isrequired", false),
            Map.of("number", "quittype", "displayname", "Quit type", "type", "basedata", "isedit", false, "isrequired", true),
            Map.of("number", "quitreasondetail", "displayname", "Reason", "type", "text", "isedit", false, "isrequired", false),
            Map.of("number", "lastworkdate", "displayname", "Last day", "type", "date", "isedit", true, "isrequired", true),
            Map.of("number", "socialarea", "displayname", "Social area", "type", "basedata", "isedit", false, "isrequired", false));

    /** An extension that adds the base data of socialarea and loads it with the quit file. */
    @BeforeEach
    void registerExtension() {
        HRPlugInProxyFactory.register(IExtendsBaseDataMapService.class, "kd.sdk.hr.htm.service.IExtendsBaseDataMapService",
                new IExtendsBaseDataMapService() {
                    public Tuple<String, String> getTuple() {
                        // Pairs the field number with the base-data entity it references.
                        return Tuple.create("socialarea", "hbss_socialarea");
                    }

                    public String getExtPropStr() {
                        // Names the extra property to load together with the quit file.
                        return "socialarea";
                    }
                });
    }

    @Test
    void panelsAreDrawnFromTheFieldMaps() {
        FormShowParameter parameter = new FormShowParameter();
        // The params custom parameter is JSON text, and it comes back parsed into maps and lists.
        parameter.setCustomParams(Map.of("params", "{\"tab\":\"quitfile\",\"fields\":[\"billno\"]}"));
        assertEquals(Map.of("tab", "quitfile", "fields", List.of("billno")), service.getContentByFormParameter(parameter));

        // Each field becomes an item keyed by its number plus "flex", holding two child items.
        Map<String, Object> flex = service.getFlexDetail(fields, "flexpanelap");
        assertEquals("flexpanelap", flex.get("id"));
        List<Map<String, Object>> items = (List<Map<String, Object>>) flex.get("items");
        assertEquals(5, items.size());
        assertEquals("billnoflex", items.get(0).get("key"));
        assertEquals(2, ((List<?>) items.get(0).get("items")).size());
        assertEquals("BasedataField", items.get(1).get("fieldType"));
        // Base-data fields become BasedataField items; quittype's entity comes from the service
        // itself, while socialarea's comes from the extension.
        assertEquals("htm_quittypenew", items.get(1).get("baseEntityId"));
        assertEquals(true, items.get(1).get("mustInput"));
        // The editable lastworkdate item carries lock "new,edit".
        assertEquals("new,edit", items.get(3).get("lock"));
        // Read-only text gets width 750px in the flex panel, but in the field-set panel it spans
        // the full line with no width.
        assertEquals("750px", items.get(2).get("width"));
        assertEquals("hbss_socialarea", items.get(4).get("baseEntityId"));

        List<Map<String, Object>> fieldset = (List<Map<String, Object>>) service.getFiledSetPaneAp(fields, "fieldsetpanelap").get("items");
        assertEquals(true, fieldset.get(2).get("fullLine"));
        assertNull(fieldset.get(2).get("width"));
        assertEquals("headAp", service.getGroupAp(fields).createControl().get("key"));
        assertEquals(5, service.getGroupFiledSetPaneAp(fields).getItems().size());
    }

    @Test
    void fieldsBecomeDynamicPropertiesOfTheEntity() {
        // Each map yields a DTO in order, so index 3 (a date) becomes DateField.
        List<DrawFormFieldDto> list = service.getAllFieldList(fields);
        assertEquals("DateField", list.get(3).getClassSimpleName());
        assertEquals("hbss_socialarea", service.getDrawContainerFielList(fields).get(4).getBaseEntityId());
        MainEntityType type = new MainEntityType("htm_quitfileinfo");

        // Five DTOs register five properties, of which the base-data ones are references; an empty
        // list adds nothing and does not fail.
        service.registDynamicProps(type, list);
        service.registDynamicProps(new MainEntityType("htm_empty"), List.of());

        assertEquals(5, type.getProperties().size());
        assertTrue(type.getProperties().get("quittype").isRef());
        assertEquals("hbss_socialarea", type.getProperties().get("socialarea").refEntity());
        assertFalse(type.getProperties().get("lastworkdate").isRef());
    }

    @Test
    void aPersonsQuitFileIsReadBackWithTheExtensionsProperties() {
        DynamicObject bill = QuitExample.putQuitApply();
        QuitExample.row("hbss_socialarea", 31L, "Shenzhen");
        // Stores a file for employee 201 that links the bill and social area 31.
        DynamicObject file = new HRBaseServiceHelper("htm_quitfileinfo").generateEmptyDynamicObject();
        file.set("employee", 201L);
        file.set("quitapply", bill.getLong("id"));
        file.set("quitreasondetail", "Moving abroad");
        file.set("socialarea", 31L);
        file.set("aphone", "13800000000");
        new HRBaseServiceHelper("htm_quitfileinfo").saveOne(file);

        // The file is found by employee id, and quitapply.billno resolves through the reference.
        DynamicObject read = service.getQuitFileInfoValue(201L);

        assertEquals("Moving abroad", read.getString("quitreasondetail"));
        assertEquals("QA-0001", read.getString("quitapply.billno"));
        assertEquals(31L, read.getLong("socialarea"));
        // An employee without a file gets an empty object with id 0, not null.
        assertEquals(0L, service.getQuitFileInfoValue(202L).getLong("id"));
    }
}
