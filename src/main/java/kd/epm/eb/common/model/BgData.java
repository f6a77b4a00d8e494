package kd.epm.eb.common.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * A cell's coordinate: the member of each dimension of the model, taken from a row keyed by dimension number
 * (other keys, such as the amount, are left out).
 */
public class BgData {
    private final Map<String, String> memberMap = new LinkedHashMap<>();

    public BgData(long modelId, Map<String, String> row) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        row.forEach((key, member) -> {
            if (cache.getDimension(key) != null) {
                memberMap.put(key, member);
            }
        });
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }
}
