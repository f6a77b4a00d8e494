package kd.epm.eb.common.enums;

/**
 * The kind of scheme a version copy record was run for.
 */
public enum SchemeTypeEnum {
    /** A copy that makes data take effect, run through the API without a saved scheme. */
    DATA_VALIDATION("2");

    private final String value;

    SchemeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
