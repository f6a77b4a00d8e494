package kd.epm.eb.common.enums;

/**
 * Where a checked report stands, by index: in its reporting process, or on an approval bill.
 */
public enum ProcessTypeEnum {
    REPORT_PROCESS(0),
    APPROVE_BILL(1);

    private final int index;

    ProcessTypeEnum(int index) {
        this.index = index;
    }

    /** The process type of that index, or null. */
    public static ProcessTypeEnum getProcessTypeByIndex(int index) {
        for (ProcessTypeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }
}
