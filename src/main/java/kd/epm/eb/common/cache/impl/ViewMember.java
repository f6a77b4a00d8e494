package kd.epm.eb.common.cache.impl;

/**
 * A member as it stands in a view: the member of the dimension's tree (its id), placed in the view's own tree.
 */
public class ViewMember extends Member {
    private Long vid;

    /** The id of the view member row (eb_viewmember). */
    public Long getVid() {
        return vid;
    }

    void setVid(Long vid) {
        this.vid = vid;
    }
}
