/*
 * Three outcomes of a control operation, each with a number code and a display alias;
 * ControlResult turns the chosen one into its warning flags.
 */
package kd.epm.eb.control.eums;

/**
 * The outcome of a control operation.
 */
public enum ControlResultEnum {
    SUCCESS("success", "通过"),
    BEYOND("beyond", "超预算"),
    NOCONTROL("nocontrol", "不控制");

    private final String number;
    private final String alias;

    ControlResultEnum(String number, String alias) {
        this.number = number;
        this.alias = alias;
    }

    public String getNumber() {
        return number;
    }

    public String getAlias() {
        return alias;
    }
}
