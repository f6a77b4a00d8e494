package kd.epm.eb.common.enums.dimensionEnums;

/**
 * The actions on dimension members, each with the permission item it needs on the dimension management form.
 */
public enum DimMembActionEnum {
    EDIT("4715a0df000000ac");

    private final String key;

    DimMembActionEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
