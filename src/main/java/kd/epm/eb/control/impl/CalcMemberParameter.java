package kd.epm.eb.control.impl;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The member rows (dimension number to member number) of a balance query, its control types, and whether the
 * types come from the rows' settings (set query rule) and only rows under a setting are kept (actual control rule).
 */
public class CalcMemberParameter {
    private final Long modelId;
    private final List<Map<String, String>> members;
    private final Collection<String> types;
    private final boolean hasSetQueryRule;
    private boolean hasActControlRule;
    private Long bizModelId;

    public CalcMemberParameter(Long modelId, List<Map<String, String>> members, Collection<String> types) {
        this(modelId, members, types, false);
    }

    public CalcMemberParameter(Long modelId, List<Map<String, String>> members, Collection<String> types, Boolean hasSetQueryRule) {
        this.modelId = modelId;
        this.members = members;
        this.types = types;
        this.hasSetQueryRule = Boolean.TRUE.equals(hasSetQueryRule);
    }

    public Long getModelId() {
        return modelId;
    }

    public List<Map<String, String>> getMembers() {
        return members;
    }

    public Collection<String> getTypes() {
        return types;
    }

    public boolean isHasSetQueryRule() {
        return hasSetQueryRule;
    }

    public boolean isHasActControlRule() {
        return hasActControlRule;
    }

    public void setHasActControlRule(boolean hasActControlRule) {
        this.hasActControlRule = hasActControlRule;
    }

    /** The business model; null or 0 for the model's control business model. */
    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }
}
