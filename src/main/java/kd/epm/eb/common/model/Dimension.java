package kd.epm.eb.common.model;

/**
 * A dimension of a dataset and the view the dataset's business model reads it in (0: the dimension's own tree).
 */
public class Dimension {
    private final String number;
    private final Long viewId;

    public Dimension(String number, Long viewId) {
        this.number = number;
        this.viewId = viewId;
    }

    public String getNumber() {
        return number;
    }

    public Long getViewId() {
        return viewId;
    }
}
