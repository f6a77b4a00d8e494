package kd.epm.eb.control.eums;

/**
 * The cause of a row past its balance: refused (BYOND) or let through by its setting (PERMIT).
 */
public enum ControlCauseEnum {
    BYOND,
    PERMIT
}
