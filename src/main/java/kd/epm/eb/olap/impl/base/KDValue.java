package kd.epm.eb.olap.impl.base;

/**
 * A value of an OLAP request property.
 */
public class KDValue {
    private final Object value;

    private KDValue(Object value) {
        this.value = value;
    }

    public static KDValue valueOf(Object value) {
        return new KDValue(value);
    }

    public Object getValue() {
        return value;
    }
}
