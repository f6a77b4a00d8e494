/*
 * Builds IKDOlapRequest instances through the static of, which returns a private Request holding
 * the four given values. Each request gets its own empty OlapData and Properties, which callers
 * fill through the getters after building it.
 */
package kd.epm.eb.olap.impl.utils;

import java.util.List;

import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * Builds OLAP requests.
 */
public class KDOlapRequestUtils {

    public static IKDOlapRequest of(Long modelId, Long bizModelId, Long datasetId, List<IKDCell> cells) {
        return new Request(modelId, bizModelId, datasetId, cells);
    }

    private static class Request implements IKDOlapRequest {
        private final Long modelId;
        private final Long bizModelId;
        private final Long datasetId;
        private final List<IKDCell> cells;
        /**
         * Created once per request and never replaced, so each call to the getter returns the same
         * instance and a caller's changes stay on it.
         */
        private final OlapData olapData = new OlapData();
        private final Properties properties = new Properties();

        Request(Long modelId, Long bizModelId, Long datasetId, List<IKDCell> cells) {
            this.modelId = modelId;
            this.bizModelId = bizModelId;
            this.datasetId = datasetId;
            // The list is kept as passed, not copied, so a caller that changes it later also
            // changes what the request reports.
            this.cells = cells;
        }

        @Override
        public Long getModelId() {
            return modelId;
        }

        @Override
        public Long getBizModelId() {
            return bizModelId;
        }

        @Override
        public Long getDatasetId() {
            return datasetId;
        }

        @Override
        public List<IKDCell> getCells() {
            return cells;
        }

        @Override
        public OlapData getOlapData() {
            return olapData;
        }

        @Override
        public Properties getProperties() {
            return properties;
        }
    }
}
