package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The value fields of a fact: the money field is the measure that cube cells hold.
 */
public enum FacTabFieldDefEnum {
    FIELD_MONEY("FMONEY", "金额");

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
