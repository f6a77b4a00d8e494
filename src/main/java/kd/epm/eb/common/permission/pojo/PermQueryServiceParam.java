/*
 * Bundles the inputs for querying one target user's permitted members of one dimension, on top of
 * the shared model settings. Every field is a plain property with no checks and is null until set.
 */
package kd.epm.eb.common.permission.pojo;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * The parameters of the query of a user's permitted members.
 */
public class PermQueryServiceParam extends PermServiceParam {
    private Long viewId;
    private Dimension dimension;
    private Long targetUserId;
    /**
     * A per-member permission type (DimMembPermType), not the PermGroupEnum group that the
     * deletion and record-query parameters take.
     */
    private DimMembPermType permType;

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public Long getTargetUserId() {
        return targetUserId;
    }

    public void setTargetUserId(Long targetUserId) {
        this.targetUserId = targetUserId;
    }

    public DimMembPermType getPermType() {
        return permType;
    }

    public void setPermType(DimMembPermType permType) {
        this.permType = permType;
    }
}
