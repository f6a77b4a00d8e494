package kd.epm.eb.olap.service.request;

import java.util.Map;
import java.util.Set;

/**
 * A cube read: the model, the dataset (an EB model's own id for its cube) and the member numbers each dimension
 * is read at.
 */
public class QueryRequest {
    private final Long modelId;
    private final Long datasetId;
    private final Map<String, Set<String>> dimMembers;

    public QueryRequest(Long modelId, Long datasetId, Map<String, Set<String>> dimMembers) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.dimMembers = dimMembers;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, Set<String>> getDimMembers() {
        return dimMembers;
    }
}
