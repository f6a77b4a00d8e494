/*
 * Pairs a property value's id with its number; both are set once in the constructor and never
 * change.
 */
package kd.epm.eb.common.entity.property;

/**
 * A value of a custom property (eb_custompropertyvalue).
 */
public class CustomPropertyValue {
    private final Long id;
    private final String number;

    public CustomPropertyValue(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
