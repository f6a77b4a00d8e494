package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.model.Dimension;

/**
 * Looks datasets (eb_dataset) up.
 */
public class DatasetServiceHelper {
    private static final DatasetServiceHelper INSTANCE = new DatasetServiceHelper();
    private static final String FIELDS = "id,number,name,businessmodel";

    public static DatasetServiceHelper getInstance() {
        return INSTANCE;
    }

    /** The ids of the model's datasets, by number. */
    public static Long[] queryDatasetIds(Long modelId) {
        return QueryServiceHelper.query("eb_dataset", "id", new QFilter("model", "=", modelId).toArray(), "number")
                .stream().map(r -> r.getLong("id")).toArray(Long[]::new);
    }

    /** The eb_dataset row (id, number, name, business model), or null. */
    public static DynamicObject loadDatasets(Long datasetId) {
        return QueryServiceHelper.queryOne("eb_dataset", FIELDS, new QFilter("id", "=", datasetId).toArray());
    }

    public static DynamicObject[] loadDatasets(Long[] datasetIds) {
        return QueryServiceHelper.query("eb_dataset", FIELDS, new QFilter("id", "in", datasetIds).toArray(), "number")
                .toArray(new DynamicObject[0]);
    }

    /** The business model the dataset is read through. */
    public static Long getBusModelIdByDataset(Long datasetId) {
        DynamicObject row = loadDatasets(datasetId);
        return row == null ? null : row.getLong("businessmodel");
    }

    /** The ids of the datasets of these business models, by number. */
    public static List<Long> getDataSetIdByBusModelIds(Collection<Long> busModelIds) {
        return QueryServiceHelper.query("eb_dataset", "id", new QFilter("businessmodel", "in", busModelIds).toArray(), "number")
                .stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    /** The dataset's dimensions, each with the view its business model reads it in (0 for none). */
    public List<Dimension> listDimensionByDatasetId(Long datasetId) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_dataset", "model", new QFilter("id", "=", datasetId).toArray());
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(row.getLong("model"));
        Map<String, Long> views = cache.getViewsByDataSet(datasetId);
        return cache.getDimensionList(datasetId).stream()
                .map(d -> new Dimension(d.getNumber(), views.getOrDefault(d.getNumber(), 0L))).collect(Collectors.toList());
    }

    /** The numbers of the dimensions the dataset references, in the model's order. */
    public static Set<String> getRefDimNumber(Long datasetId) {
        return INSTANCE.listDimensionByDatasetId(datasetId).stream().map(Dimension::getNumber)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** The datasets of the model that use the dimension. */
    public static List<Dataset> getAllDatasets(Long modelId, String dimNumber) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        List<Dataset> datasets = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", FIELDS,
                new QFilter("model", "=", modelId).toArray(), "number")) {
            if (cache.getDimensionList(row.getLong("id")).stream().anyMatch(d -> d.getNumber().equals(dimNumber))) {
                datasets.add(Dataset.of(row));
            }
        }
        return datasets;
    }
}
