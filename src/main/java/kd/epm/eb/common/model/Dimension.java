package kd.epm.eb.common.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A dimension of a model as an epm_dimension row gives it, or of a dataset with the view its business model reads it
 * in (0: the dimension's own tree).
 */
public class Dimension {
    private Long id;
    private String number;
    private String shortNumber;
    private String memberModel;
    private Long modelId;
    private Long viewId;

    public Dimension(Long id, String number, String shortNumber) {
        this.id = id;
        this.number = number;
        this.shortNumber = shortNumber;
    }

    public Dimension(String number, Long viewId) {
        this.number = number;
        this.viewId = viewId;
    }

    /** From a row with id, number, shortnumber and membermodel. */
    public static Dimension loadFromDynamicobject(DynamicObject dim) {
        Dimension d = new Dimension(dim.getLong("id"), dim.getString("number"), dim.getString("shortnumber"));
        d.memberModel = dim.getString("membermodel");
        return d;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    /** The entity that holds the dimension's members. */
    public String getMemberModel() {
        return memberModel;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getViewId() {
        return viewId;
    }
}
