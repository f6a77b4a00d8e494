package kd.epm.eb.common.adjust;

/**
 * The kinds of adjustment bill services: the bills of EB models (expense) and of the other models (overall budget).
 */
public enum AdjustBillEnum {
    EXPENSE,
    OVERALL
}
