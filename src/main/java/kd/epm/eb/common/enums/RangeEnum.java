package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The range of members taken from a member of a tree: itself, its children or descendants (with or without
 * itself), or the leaves under it.
 */
public enum RangeEnum {
    ONLY(10, "仅成员本身"),
    CHILDREN(20, "下级成员"),
    INCLUDE_CHILDREN(30, "成员及下级成员"),
    ALL_CHILDREN(40, "所有下级成员"),
    INCLUDE_ALL_CHILDREN(50, "成员及所有下级成员"),
    ALL_DETAIL(90, "所有明细成员");

    private final int index;
    private final String name;

    RangeEnum(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getIndStr() {
        return String.valueOf(index);
    }

    public String getName() {
        return ResManager.loadKDString(name, "RangeEnum_" + index, "epm-eb-common");
    }

    public static RangeEnum getRangeByIndex(int index) {
        for (RangeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }

    /** The range whose index text is val, or null. */
    public static RangeEnum getRangeByVal(String val) {
        for (RangeEnum e : values()) {
            if (e.getIndStr().equals(val)) {
                return e;
            }
        }
        return null;
    }
}
