package kd.epm.eb.olap.api.metadata;

/**
 * A cell to save: its member numbers in the order of the request's dimensions, and its value.
 */
public interface IKDCell {

    String[] getMemberNumbers();

    Object getValue();
}
