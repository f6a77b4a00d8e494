package kd.epm.eb.common.enums;

/**
 * The types of adjustment bills, as their billtype holds them: adjust bills; the others are transfer bills.
 */
public enum EbAdjBillTypeEnum {
    adjust("1");

    private final String number;

    EbAdjBillTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
