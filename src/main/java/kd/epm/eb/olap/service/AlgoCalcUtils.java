package kd.epm.eb.olap.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * Cube lookups for calculations.
 */
public class AlgoCalcUtils {

    /** The number of the dataset's cube. */
    public static String getCubeNumber(Long datasetId) {
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "id,number", new QFilter("id", "=", datasetId).toArray());
        if (dataset == null) {
            throw new KDBizException(ResManager.loadKDString("数据集“%s”不存在。", "AlgoCalcUtils_0", "epm-eb-olap", datasetId));
        }
        return ShrekOlapUtils.getCubeNumber(dataset.getString("number"), datasetId);
    }
}
