// Stand-in for the host platform: an anonymising rule; gives the value that replaces private data.
package kd.hr.hbp.formplugin.web.privacy.rule;

public interface IPrivacyRule {

    Object getPrivacyRuleResult(String params, Object context);
}
