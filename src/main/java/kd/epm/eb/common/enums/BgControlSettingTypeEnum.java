package kd.epm.eb.common.enums;

import java.util.regex.Pattern;

/**
 * The period a budget is controlled by. A period member is of a type when its own code (the part after the
 * year's '.', as in FY2024.M01, or the whole number, as in M_M01) starts with the type's mark; a year has no mark.
 */
public enum BgControlSettingTypeEnum {
    MONTH("1", "^M[_0-9]"),
    QUARTER("2", "^Q[_0-9]"),
    HALFYEAR("3", "^HF?[_0-9]"),
    YEAR("4", null);

    private final String number;
    private final Pattern mark;

    BgControlSettingTypeEnum(String number, String mark) {
        this.number = number;
        this.mark = mark == null ? null : Pattern.compile(mark);
    }

    public String getNumber() {
        return number;
    }

    /** True when the period member number is a period of this type. */
    public boolean isPeriodOf(String periodNumber) {
        String code = periodNumber.substring(periodNumber.lastIndexOf('.') + 1);
        if (mark != null) {
            return mark.matcher(code).find();
        }
        for (BgControlSettingTypeEnum type : values()) {
            if (type.mark != null && type.mark.matcher(code).find()) {
                return false;
            }
        }
        return true;
    }

    public static BgControlSettingTypeEnum getByNumber(String number) {
        for (BgControlSettingTypeEnum type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return MONTH;
    }
}
