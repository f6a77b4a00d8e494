package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The value fields of a fact: the money field is the measure that cube cells hold; the occupation field holds what
 * submitted adjustment bills occupy.
 */
public enum FacTabFieldDefEnum {
    FIELD_MONEY("FMONEY", "金额"),
    /** What the reducing rows of submitted adjustment bills occupy. */
    FIELD_OCCUPATION("FOCCUPATION", "占用");

    private final String field;
    private final String name;

    FacTabFieldDefEnum(String field, String name) {
        this.field = field;
        this.name = name;
    }

    public String getField() {
        return field;
    }

    public String getName() {
        return ResManager.loadKDString(name, "FacTabFieldDefEnum_" + field, "epm-eb-common");
    }
}
