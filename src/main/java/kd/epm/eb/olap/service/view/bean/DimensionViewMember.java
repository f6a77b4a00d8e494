package kd.epm.eb.olap.service.view.bean;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A member of a dimension view: its eb_viewmember row, new or loaded.
 */
public class DimensionViewMember {
    private final DynamicObject row;

    public DimensionViewMember(DynamicObject row) {
        this.row = row;
    }

    public Long getModel() {
        return row.getLong("model");
    }

    public DynamicObject getRow() {
        return row;
    }
}
