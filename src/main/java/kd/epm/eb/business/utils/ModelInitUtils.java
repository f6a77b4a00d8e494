/*
 * Reads the id and number of each epm_model row, builds that model's cache through
 * ModelCacheContext and logs its dimension count; the context is removed afterwards, so a failed
 * load still clears it.
 */
package kd.epm.eb.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * Loads the caches of the models of the account in the current request context.
 */
public class ModelInitUtils {
    private static final Log log = LogFactory.getLog(ModelInitUtils.class);

    public static void init() {
        try {
            for (DynamicObject model : QueryServiceHelper.query("epm_model", "id,number", null)) {
                IModelCacheHelper cache = ModelCacheContext.getOrCreate(model.getLong("id"), true);
                log.info("model cache loaded: " + model.getString("number") + ", "
                        + cache.getDimensionList().size() + " dimensions");
            }
        } finally {
            // This is in a finally block, so the context filled by the loop is removed even when
            // one model's load throws.
            ModelCacheContext.remove();
        }
    }
}
