/*
 * Fixed operation keys, each constant holding the lowercase text that getNumber returns, such as
 * occupationplugin for OCCUPATIONPLUGIN.
 */
package kd.epm.eb.control.eums;

/**
 * The fixed operation keys of plugin-driven control.
 */
public enum ControlOperationEnum {
    OCCUPATIONPLUGIN("occupationplugin"),
    EXECUTEPLUGIN("executeplugin"),
    RETURNPLUGIN("returnplugin"),
    CLOSEPLUGIN("closeplugin");

    private final String number;

    ControlOperationEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
