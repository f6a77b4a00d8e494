package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;

/**
 * Looks datasets (eb_dataset) up.
 */
public class DatasetServiceHelper {

    /** The datasets of the model that use the dimension. */
    public static List<Dataset> getAllDatasets(Long modelId, String dimNumber) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        List<Dataset> datasets = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id,number,name,businessmodel",
                new QFilter("model", "=", modelId).toArray(), "number")) {
            if (cache.getDimensionList(row.getLong("id")).stream().anyMatch(d -> d.getNumber().equals(dimNumber))) {
                datasets.add(Dataset.of(row));
            }
        }
        return datasets;
    }
}
