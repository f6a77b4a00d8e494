package kd.epm.eb.common.enums.dimensionEnums;

/**
 * The data types of Metric members; the index is the member's data type (datatype).
 */
public enum MetricDataTypeEnum {
    CURRENCY("1"),
    NONMONETARY("2"),
    TEXT("3"),
    DATE("4"),
    RATE("5"),
    ENUM("6");

    private final String index;

    MetricDataTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
