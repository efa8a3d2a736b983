package kd.hr.htm.common.enums;

/**
 * Labour-relation stages (id of the preset stage).
 */
public enum LaborRelStatusPrdEnum {
    PROCESSING(1010L);

    private final long id;

    LaborRelStatusPrdEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
