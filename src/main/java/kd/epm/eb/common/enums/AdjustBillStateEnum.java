package kd.epm.eb.common.enums;

/**
 * The states of an adjustment bill; the short number is what the bill's billstatus holds.
 */
public enum AdjustBillStateEnum {
    SAVE("A"),
    SUBMIT("B"),
    PASS("C"),
    NOPASS("D");

    private final String shortNumber;

    AdjustBillStateEnum(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getShortNumber() {
        return shortNumber;
    }
}
