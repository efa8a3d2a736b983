// Stand-in for the host platform: kinds of anonymising rule (only the custom kind is named here).
package kd.hr.hbp.common.enums;

public enum AnonymousTypeEnum {
    CUSTOM("custom");

    private final String name;

    AnonymousTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
