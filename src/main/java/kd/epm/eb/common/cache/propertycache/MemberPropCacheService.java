package kd.epm.eb.common.cache.propertycache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

/**
 * The member property caches the current thread took, one per model; one is taken again once the model's
 * properties changed (updateVersion).
 */
public class MemberPropCacheService {
    private static final ThreadLocal<Map<Long, MemberPropCache>> CURRENT = ThreadLocal.withInitial(HashMap::new);
    /** The version of each model's properties, by database and model. */
    private static final Map<String, Long> VERSIONS = new ConcurrentHashMap<>();

    public static MemberPropCache getOrCreate(Long modelId) {
        String key = DB.getUrl() + '|' + modelId;
        String stamp = key + '|' + VERSIONS.getOrDefault(key, 0L);
        MemberPropCache cache = CURRENT.get().get(modelId);
        if (cache == null || !stamp.equals(cache.getStamp())) {
            cache = new MemberPropCache(modelId, stamp);
            CURRENT.get().put(modelId, cache);
        }
        return cache;
    }

    /** Marks what the caches hold of the model's properties out of date, after its property values changed. */
    public static void updateVersion(Long modelId) {
        VERSIONS.merge(DB.getUrl() + '|' + modelId, 1L, Long::sum);
    }

    /** Lets the current thread go of the caches it took. */
    public static void remove() {
        CURRENT.remove();
    }
}
