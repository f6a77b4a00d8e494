package kd.epm.eb.common.dimension.dimensionrelation.pojo;

/**
 * An error of a relation write: the index of the row in the data list and what is wrong with it.
 */
public class ErrorMark {
    private final int rowIndex;
    private final String message;

    public ErrorMark(int rowIndex, String message) {
        this.rowIndex = rowIndex;
        this.message = message;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getMessage() {
        return message;
    }
}
