package kd.epm.eb.common.utils;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * Views of business models (eb_businessmodel).
 */
public class BusinessModelServiceHelper {

    /** Dimension number to the default view the business model reads it in; empty for no business model. */
    public static Map<String, Long> getDefaultViewIdByBusModel(DynamicObject busModel) {
        if (busModel == null) {
            return Collections.emptyMap();
        }
        return ModelCacheContext.getOrCreate(busModel.getLong("model.id")).getViewsByBusModel(busModel.getLong("id"));
    }
}
