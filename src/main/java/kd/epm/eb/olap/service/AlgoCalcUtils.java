/*
 * Resolves a dataset id to its cube number and throws a KDBizException naming the id when no
 * dataset is loaded.
 */
package kd.epm.eb.olap.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;

/**
 * Cube lookups for calculations.
 */
public class AlgoCalcUtils {

    /** The number of the dataset's cube. */
    public static String getCubeNumber(Long datasetId) {
        DynamicObject dataset = DatasetServiceHelper.loadDatasets(datasetId);
        if (dataset == null) {
            throw new KDBizException(ResManager.loadKDString("数据集“%s”不存在。", "AlgoCalcUtils_0", "epm-eb-olap", datasetId));
        }
        // ShrekOlapUtils derives the cube number from the dataset's number field together with its
        // id.
        return ShrekOlapUtils.getCubeNumber(dataset.getString("number"), datasetId);
    }
}
