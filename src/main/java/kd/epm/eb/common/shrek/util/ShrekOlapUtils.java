package kd.epm.eb.common.shrek.util;

import kd.epm.eb.common.cache.impl.Model;

/**
 * The numbers of the OLAP cubes: a dataset's cube is its number made unique by its id; an EB model, which has no
 * datasets, is itself a cube under the model's number.
 */
public class ShrekOlapUtils {

    public static String getCubeNumber(String datasetNumber, Long datasetId) {
        return datasetNumber + "_" + datasetId;
    }

    public static String getCubeNumber(Model model) {
        return model.getNumber();
    }
}
