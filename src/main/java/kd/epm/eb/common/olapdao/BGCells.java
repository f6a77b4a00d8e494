package kd.epm.eb.common.olapdao;

import java.util.List;

/**
 * Cells as rows.
 */
public class BGCells {

    /** The cell's members in the order of dims, then its value. */
    public static Object[] toArray(BGCell cell, List<String> dims) {
        Object[] row = new Object[dims.size() + 1];
        for (int i = 0; i < dims.size(); i++) {
            row[i] = cell.getMemberMap().get(dims.get(i));
        }
        row[dims.size()] = cell.getValue();
        return row;
    }
}
