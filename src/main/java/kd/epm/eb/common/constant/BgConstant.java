package kd.epm.eb.common.constant;

/**
 * Constants of budget control.
 */
public class BgConstant {
    public static final String TRUE_STR = "true";
}
