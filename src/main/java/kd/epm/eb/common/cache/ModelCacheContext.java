package kd.epm.eb.common.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.cache.impl.ModelCacheHelper;

/**
 * The model caches. Each model's cache is loaded once and shared; a thread keeps the one it first took (so an
 * operation reads one state of the model) until it calls remove().
 */
public class ModelCacheContext {
    private static final Map<Long, IModelCacheHelper> SHARED = new ConcurrentHashMap<>();
    private static final ThreadLocal<Map<Long, IModelCacheHelper>> CURRENT = ThreadLocal.withInitial(HashMap::new);

    /** The model's cache, loaded when no thread has loaded it yet; null when there is no such model. */
    public static IModelCacheHelper getOrCreate(Long modelId) {
        return getOrCreate(modelId, false);
    }

    /** As getOrCreate(modelId); with reload, the cache is loaded again from the model's entities. */
    public static IModelCacheHelper getOrCreate(Long modelId, boolean reload) {
        if (modelId == null) {
            return null;
        }
        Map<Long, IModelCacheHelper> bound = CURRENT.get();
        IModelCacheHelper helper = reload ? null : bound.get(modelId);
        if (helper == null) {
            // a load of the same model on another thread (the app start's) is waited for, not repeated
            helper = reload ? SHARED.compute(modelId, (id, old) -> ModelCacheHelper.load(id))
                    : SHARED.computeIfAbsent(modelId, ModelCacheHelper::load);
            if (helper != null) {
                bound.put(modelId, helper);
            }
        }
        return helper;
    }

    /** Lets the current thread go of the caches it took. */
    public static void remove() {
        CURRENT.remove();
    }
}
