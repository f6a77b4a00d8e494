/*
 * Holds a property's id and number, both fixed at construction, and a value list that starts
 * empty.
 */
package kd.epm.eb.common.entity.property;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom property of a dimension (eb_customproperty) with its values.
 */
public class CustomProperty {
    private final Long id;
    private final String number;
    private final List<CustomPropertyValue> values = new ArrayList<>();

    public CustomProperty(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes this property's values.
     */
    public List<CustomPropertyValue> getValues() {
        return values;
    }
}
