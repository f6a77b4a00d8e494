package kd.epm.eb.common.dao.formula;

import java.util.Objects;

/**
 * One member and its range in a member selection, stored as JSON. Equal conditions have equal hash codes, so a
 * hash computed over stored conditions is the same in every run.
 */
public class MemberCondition {

    private Long id;
    private String number;
    private String name;
    private String range;

    public MemberCondition() {
    }

    /** A member with its range (a RangeEnum index); the long number is not kept. */
    public MemberCondition(Long id, String number, String name, String longNumber, String range) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.range = range;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MemberCondition)) {
            return false;
        }
        MemberCondition other = (MemberCondition) o;
        return Objects.equals(id, other.id) && Objects.equals(number, other.number)
                && Objects.equals(name, other.name) && Objects.equals(range, other.range);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, number, name, range);
    }
}
