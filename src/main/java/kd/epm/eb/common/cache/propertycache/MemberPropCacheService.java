package kd.epm.eb.common.cache.propertycache;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

/**
 * The member property caches the current thread took, one per model.
 */
public class MemberPropCacheService {
    private static final ThreadLocal<Map<Long, MemberPropCache>> CURRENT = ThreadLocal.withInitial(HashMap::new);

    public static MemberPropCache getOrCreate(Long modelId) {
        return CURRENT.get().computeIfAbsent(modelId, MemberPropCache::new);
    }

    /** Lets the current thread go of the caches it took. */
    public static void remove() {
        CURRENT.remove();
    }
}
