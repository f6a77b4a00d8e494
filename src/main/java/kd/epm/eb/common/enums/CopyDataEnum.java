package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The status of a version copy run, stored by its index in the run's record.
 */
public enum CopyDataEnum {
    EXECUTING("1", "执行中"),
    SUCCESS("2", "执行成功"),
    FAILED("3", "执行失败"),
    CANCEL("4", "已取消");

    private final String index;
    private final String name;

    CopyDataEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return ResManager.loadKDString(name, "CopyDataEnum_" + index, "epm-eb-common");
    }
}
