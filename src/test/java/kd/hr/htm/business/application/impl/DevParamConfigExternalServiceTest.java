/*
 * Checks that IDevParamConfigExternalService reads parameters through the hpfs dev-param service
 * and falls back to a default when none is given.
 */
package kd.hr.htm.business.application.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.business.application.IDevParamConfigExternalService;

class DevParamConfigExternalServiceTest extends HostTestSupport {

    @Test
    void valueIsTheParameterOrElseTheDefault() {
        Map<String, String> params = Map.of("htm_expectquitdays", "30", "sms_whitelist_str", "");
        // The fake answers from the map, and with null for any key it does not hold.
        HRMServiceHelper.register("hpfs", "IHPFSDevParamConfigService", "queryBusinessValueByBusinessKey", a -> params.get(a[0]));
        IDevParamConfigExternalService service = IDevParamConfigExternalService.getInstance();

        assertEquals("30", service.getValueByKey("htm_expectquitdays"));
        // An absent key with no default yields null.
        assertNull(service.getValueByKey("htm_isfinishworkflow"));
        assertEquals("30", service.getValueByKey("htm_expectquitdays", "7"));
        // An empty stored value falls back to the default, the same as an absent one.
        assertEquals("7", service.getValueByKey("sms_whitelist_str", "7"));
        assertEquals("7", service.getValueByKey("htm_isfinishworkflow", "7"));
    }
}
