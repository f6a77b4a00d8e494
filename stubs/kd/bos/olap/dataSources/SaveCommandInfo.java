// Stand-in for the platform's OLAP save command: the dimensions and measures of the rows saved, set or add.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SaveCommandInfo {
    private final List<String> dimensions = new ArrayList<>();
    private String[] measures = new String[0];
    private boolean increment;

    public void addDimensions(String... dimensionNumbers) {
        dimensions.addAll(Arrays.asList(dimensionNumbers));
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setMeasures(String[] measures) {
        this.measures = measures;
    }

    public String[] getMeasures() {
        return measures;
    }

    /** True: a value is added to the stored one; false: it replaces it. */
    public void setIncrement(boolean increment) {
        this.increment = increment;
    }

    public boolean isIncrement() {
        return increment;
    }
}
