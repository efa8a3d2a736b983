/*
 * Checks that enableSihc returns the answer of the soecs SystemConfigMService; the stub returns
 * true only for a call with no arguments.
 */
package kd.hr.htm.business.domain.service.impl.sihc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.htm.business.HostTestSupport;
import kd.hr.htm.business.domain.service.sihc.ISystemConfigService;

class SystemConfigServiceTest extends HostTestSupport {

    @Test
    void sihcIsEnabledAsTheSystemConfigurationSays() {
        HRMServiceHelper.register("soecs", "SystemConfigMService", "enableSihc", a -> a.length == 0);
        assertEquals(Boolean.TRUE, ISystemConfigService.getInstance().enableSihc());
    }
}
