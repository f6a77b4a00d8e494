package kd.epm.eb.common.model;

/**
 * A member of a dimension, as budget control hands it on: id, name, number, leaf flag and its dimension.
 */
public class Member {
    private final Long id;
    private final String name;
    private final String number;
    private boolean leaf;
    private Dimension dimension;

    public Member(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(Boolean leaf) {
        this.leaf = Boolean.TRUE.equals(leaf);
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public String toString() {
        return number;
    }
}
