package kd.epm.eb.common.cache.propertycache.entity;

/**
 * The member property cache of a model.
 */
public class MemberPropCache {
    private final Long modelId;

    public MemberPropCache(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }
}
