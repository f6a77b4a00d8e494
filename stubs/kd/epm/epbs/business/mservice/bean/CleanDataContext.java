// Stand-in for the EPM basic services' request to clean integrated data: a model, a business model and member scopes.
package kd.epm.epbs.business.mservice.bean;

import java.util.Map;
import java.util.Set;

public class CleanDataContext {
    private Long modelId;
    private Long bizModelId;
    private Map<String, Set<String>> dimMemScopes;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    /** Dimension number to the member numbers whose data is cleaned. */
    public Map<String, Set<String>> getDimMemScopes() {
        return dimMemScopes;
    }

    public void setDimMemScopes(Map<String, Set<String>> dimMemScopes) {
        this.dimMemScopes = dimMemScopes;
    }
}
