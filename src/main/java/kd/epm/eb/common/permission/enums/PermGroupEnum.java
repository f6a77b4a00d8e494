package kd.epm.eb.common.permission.enums;

/**
 * The group of a member permission record: the data right (read, write) or the management right (manager, give).
 */
public enum PermGroupEnum {
    DATA("1"),
    MANAGER("2");

    private final String value;

    PermGroupEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** MANAGER for its value, else (also when no value is given) DATA. */
    public static PermGroupEnum getPermGroupByValStr(String value) {
        return MANAGER.value.equals(value) ? MANAGER : DATA;
    }
}
