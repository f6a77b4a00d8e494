package kd.epm.eb.common.versioncopy;

/**
 * The kind of a copy condition: a plain filter of the range, or the target or source side of a variation (the
 * source member's data is copied to the target member).
 */
public enum CopyConditionTypeEnum {
    NORMAL("normal"),
    TAR("tar"),
    SRC("src");

    private final String code;

    CopyConditionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The type of that code, or null. */
    public static CopyConditionTypeEnum getByCode(String code) {
        for (CopyConditionTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
