package kd.epm.eb.common.params;

/**
 * Model parameters, stored under their names in eb_param.
 */
public enum ParamEnum {
    /** Audit trail members of adjustments, by child key: adjust_show (shown when querying), adjust_small (posted). */
    BG004,
    /** Users may operate on others' adjust bills. */
    BG083,
    /** Users may operate on others' bills of the other adjust types. */
    BG084
}
