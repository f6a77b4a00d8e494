// Stand-in for the platform's OLAP select command: the dimensions to read, member lists to filter by, measures, top.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelectCommandInfo {
    private final List<String> dims = new ArrayList<>();
    private final Map<String, List<String>> filters = new LinkedHashMap<>();
    private final List<String> measures = new ArrayList<>();
    private int top;

    /** At most that many rows; 0 for all. */
    public void setTop(int top) {
        this.top = top;
    }

    public int getTop() {
        return top;
    }

    public void addDims(String... dims) {
        this.dims.addAll(Arrays.asList(dims));
    }

    public List<String> getDims() {
        return dims;
    }

    /** Only cells at these members (or below them) of the dimension. */
    public void addFilter(String dimension, String... members) {
        filters.put(dimension, Arrays.asList(members));
    }

    public Map<String, List<String>> getFilters() {
        return filters;
    }

    public void addMeasures(String... measures) {
        this.measures.addAll(Arrays.asList(measures));
    }

    public List<String> getMeasures() {
        return measures;
    }
}
