package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.epm.eb.common.enums.RangeEnum;

/**
 * A member of a dimension's tree (or of a view's tree): its parent, children, level and leaf flag.
 */
public class Member extends BaseCache {
    private Member parent;
    private final List<Member> children = new ArrayList<>();
    private int level;
    private boolean leaf;
    private int dseq;
    private String datatype;
    private Long datasetId;

    public Member getParent() {
        return parent;
    }

    public String getParentNumber() {
        return parent == null ? null : parent.getNumber();
    }

    public List<Member> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public int getLevel() {
        return level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    int getDseq() {
        return dseq;
    }

    /** The metric data type of a Metric member. */
    public String getDatatype() {
        return datatype;
    }

    /** The dataset an Account member belongs to; null when it is not bound to one. */
    public Long getDatasetId() {
        return datasetId;
    }

    void setParent(Member parent) {
        this.parent = parent;
        parent.children.add(this);
    }

    void sortChildren() {
        children.sort((a, b) -> a.dseq - b.dseq);
    }

    void setLevel(int level) {
        this.level = level;
    }

    void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    void setDseq(int dseq) {
        this.dseq = dseq;
    }

    void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    /** The members of the range taken from this member, in tree order. */
    public List<Member> getRange(RangeEnum range) {
        List<Member> result = new ArrayList<>();
        switch (range) {
            case ONLY:
                result.add(this);
                break;
            case INCLUDE_CHILDREN:
                result.add(this);
                result.addAll(children);
                break;
            case CHILDREN:
                result.addAll(children);
                break;
            case INCLUDE_ALL_CHILDREN:
                result.add(this);
                addDescendants(result);
                break;
            case ALL_CHILDREN:
                addDescendants(result);
                break;
            default: // ALL_DETAIL: the leaves among the member and its descendants
                result.add(this);
                addDescendants(result);
                result.removeIf(m -> !m.isLeaf());
        }
        return result;
    }

    private void addDescendants(List<Member> result) {
        for (Member child : children) {
            result.add(child);
            child.addDescendants(result);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Member other = (Member) o;
        return Objects.equals(getId(), other.getId()) && Objects.equals(getNumber(), other.getNumber());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getNumber());
    }

    @Override
    public String toString() {
        return getNumber();
    }
}
