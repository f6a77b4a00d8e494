package kd.epm.eb.common.permission.enums;

/**
 * The kind of a member permission, with the group of the records that hold it.
 */
public enum DimMembPermType {
    READ("1", PermGroupEnum.DATA),
    WRITE("2", PermGroupEnum.DATA),
    MANAGER("3", PermGroupEnum.MANAGER),
    GIVE("4", PermGroupEnum.MANAGER);

    private final String value;
    private final PermGroupEnum group;

    DimMembPermType(String value, PermGroupEnum group) {
        this.value = value;
        this.group = group;
    }

    public String getValue() {
        return value;
    }

    public PermGroupEnum getGroup() {
        return group;
    }

    /** The type of that value, or null. */
    public static DimMembPermType getTypeByValue(String value) {
        for (DimMembPermType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    /** Whether a record of this type gives the asked permission: write includes read. */
    public boolean covers(DimMembPermType asked) {
        return this == asked || this == WRITE && asked == READ;
    }
}
