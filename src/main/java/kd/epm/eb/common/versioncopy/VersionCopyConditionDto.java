package kd.epm.eb.common.versioncopy;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.eb.common.dao.formula.MemberCondition;

/**
 * One dimension's condition of a version copy: its members with their ranges, read in a view; the type is a
 * CopyConditionTypeEnum code, and a variation condition holds the one member of its side.
 */
public class VersionCopyConditionDto {
    private String type;
    private boolean variation;
    private Long dimId;
    private String dimNumber;
    private Long viewId;
    private List<MemberCondition> conditions = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isVariation() {
        return variation;
    }

    public void setVariation(boolean variation) {
        this.variation = variation;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public List<MemberCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<MemberCondition> conditions) {
        this.conditions = conditions;
    }

    @Override
    public String toString() {
        return type + ":" + dimNumber + "(" + dimId + ")@" + viewId + conditions.stream()
                .map(c -> c.getNumber() + "/" + c.getRange()).collect(Collectors.toList());
    }
}
