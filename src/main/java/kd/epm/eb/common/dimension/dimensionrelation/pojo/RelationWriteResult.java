package kd.epm.eb.common.dimension.dimensionrelation.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a relation write: the number of rows written (-1 when the write failed) and the rows refused.
 */
public class RelationWriteResult {
    private int count;
    private final List<ErrorMark> errorMarkList = new ArrayList<>();

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<ErrorMark> getErrorMarkList() {
        return errorMarkList;
    }
}
