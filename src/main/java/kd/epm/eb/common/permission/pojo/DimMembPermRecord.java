/*
 * Carries one main member-permission record. Its ids, owner user, permission group and
 * dimension-number string are fixed at construction, and its detail rows are added later.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.permission.enums.PermGroupEnum;

/**
 * A member permission main record (t_eb_membpermmain) and, once filled, its detail rows.
 */
public class DimMembPermRecord {
    private final Long id;
    private final Long modelId;
    private final Long bizCtrlRangeId;
    private final Long uid;
    private final PermGroupEnum permGrop;
    private final String dimNumsStr;
    /** Each detail row: entry id, member ids, permission type. */
    private final List<Object[]> details = new ArrayList<>();

    /**
     * No argument is checked, so any of them may be null.
     */
    public DimMembPermRecord(Long id, Long modelId, Long bizCtrlRangeId, Long uid, PermGroupEnum permGrop, String dimNumsStr) {
        this.id = id;
        this.modelId = modelId;
        this.bizCtrlRangeId = bizCtrlRangeId;
        this.uid = uid;
        this.permGrop = permGrop;
        this.dimNumsStr = dimNumsStr;
    }

    public Long getId() {
        return id;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizCtrlRangeId() {
        return bizCtrlRangeId;
    }

    public Long getUid() {
        return uid;
    }

    public PermGroupEnum getPermGrop() {
        return permGrop;
    }

    public String getDimNumsStr() {
        return dimNumsStr;
    }

    /**
     * Returns the live list, not a copy, so a caller fills in the details by adding to it. The
     * list is empty until then.
     */
    public List<Object[]> getDetails() {
        return details;
    }
}
