package kd.epm.eb.common.enums;

/**
 * The events of a report that run its cross-checks, by their string form.
 */
public enum TriggerEventEnum {
    SAVE("save"),
    SUBMIT("submit"),
    AUDIT("audit");

    private final String value;

    TriggerEventEnum(String value) {
        this.value = value;
    }

    /** The event of that string form, or null. */
    public static TriggerEventEnum getTriggerEventEnum(String value) {
        for (TriggerEventEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
