package kd.epm.eb.common.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * Views of business models (eb_businessmodel), and their datasets.
 */
public class BusinessModelServiceHelper {
    private static final BusinessModelServiceHelper INSTANCE = new BusinessModelServiceHelper();

    public static BusinessModelServiceHelper getInstance() {
        return INSTANCE;
    }

    /** Dimension number to the default view the business model reads it in; empty for no business model. */
    public static Map<String, Long> getDefaultViewIdByBusModel(DynamicObject busModel) {
        if (busModel == null) {
            return Collections.emptyMap();
        }
        return ModelCacheContext.getOrCreate(busModel.getLong("model.id")).getViewsByBusModel(busModel.getLong("id"));
    }

    /** Dimension number to the business model's view of it (the first of a view group). */
    public static Map<String, Long> getViewIds(Long bizModelId) {
        Map<String, Long> views = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_businessmodel", "entryentity.dimension.number dim,entryentity.view view",
                new QFBuilder("id", "=", bizModelId).toArray(), "entryentity.seq")) {
            views.putIfAbsent(row.getString("dim"), row.getLong("view"));
        }
        return views;
    }

    public List<Long> queryDataSetIds(Long bizModelId) {
        return DatasetServiceHelper.getDataSetIdByBusModelIds(Collections.singleton(bizModelId));
    }
}
