// Stand-in for the host platform: reads a rule-engine answer. The answer a brm handler gives is a
// plain map: {"responseCode": "200", "serialNumber": String, "policyResults": [{"ruleResults":
// [{"matchResults": Map}], "defaultResults": Map}]}.
package kd.hr.hbp.common.model.ruleengine;

import java.util.List;
import java.util.Map;

public class RuleEngineResponseUtils {

    @SuppressWarnings("unchecked")
    public static SceneResult transferToSceneResult(Map<String, Object> response) {
        List<Map<String, Object>> policies = (List<Map<String, Object>>) response.getOrDefault("policyResults", List.of());
        List<PolicyResult> policyResults = policies.stream().map(policy -> {
            List<Map<String, Object>> rules = (List<Map<String, Object>>) policy.getOrDefault("ruleResults", List.of());
            List<RuleResult> ruleResults = rules.stream()
                    .map(rule -> new RuleResult((Map<String, Object>) rule.get("matchResults"))).toList();
            return new PolicyResult(ruleResults, (Map<String, Object>) policy.get("defaultResults"));
        }).toList();
        Object code = response.get("responseCode");
        Object serialNumber = response.get("serialNumber");
        return new SceneResult(code == null ? null : code.toString(), serialNumber == null ? null : serialNumber.toString(), policyResults);
    }
}
