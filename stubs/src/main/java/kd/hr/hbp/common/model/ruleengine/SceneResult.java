// Stand-in for the host platform: the rule engine's answer for one request.
package kd.hr.hbp.common.model.ruleengine;

import java.util.List;

/**
 * Holds a response code, serial number and policy results, set once.
 */
public class SceneResult {

    private final String responseCode;
    private final String serialNumber;
    private final List<PolicyResult> policyResults;

    public SceneResult(String responseCode, String serialNumber, List<PolicyResult> policyResults) {
        this.responseCode = responseCode;
        this.serialNumber = serialNumber;
        this.policyResults = policyResults;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public List<PolicyResult> getPolicyResults() {
        return policyResults;
    }
}
