package kd.epm.eb.common.enums;

/**
 * The kinds of control message: a tip that a bill goes past its budget, and a refusal for want of budget.
 */
public enum ControlMessageTypeEnum {
    BEYOND_BUDGET_TIP("1"),
    BUDGET_NOT_ENOUGH("2");

    private final String number;

    ControlMessageTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
