/*
 * Describes a save of cells as a read-only set of ids and cells, plus two holders that callers
 * fill before the request moves on. OlapData carries the dimension order and the model cache that
 * give meaning to each cell's member-number array. Properties is a map of switches keyed by
 * string, and each value is wrapped in a KDValue.
 */
package kd.epm.eb.olap.api.dataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;

/**
 * A save of cells into a dataset's cube.
 */
public interface IKDOlapRequest {

    Long getModelId();

    Long getBizModelId();

    Long getDatasetId();

    List<IKDCell> getCells();

    OlapData getOlapData();

    Properties getProperties();

    /** The dimensions the cells' members are given in, and the model they belong to. */
    class OlapData {
        /**
         * Dimension numbers in the order that each cell's getMemberNumbers follows, so position i
         * of a cell's members belongs to useDimension[i].
         */
        private String[] useDimension;
        private Map<String, Dimension> dimensionMap;
        private IModelCacheHelper modelCacheHelper;

        public String[] getUseDimension() {
            return useDimension;
        }

        public void setUseDimension(String[] useDimension) {
            this.useDimension = useDimension;
        }

        public Map<String, Dimension> getDimensionMap() {
            return dimensionMap;
        }

        public void setDimensionMap(Map<String, Dimension> dimensionMap) {
            this.dimensionMap = dimensionMap;
        }

        public IModelCacheHelper getModelCacheHelper() {
            return modelCacheHelper;
        }

        public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
            this.modelCacheHelper = modelCacheHelper;
        }
    }

    /** Switches of the save, such as IGNORE_SAVE_TEXT, IGNORE_PERM_SAVE and IGNORE_DATA_LOCK. */
    class Properties {
        /**
         * Setting a key a second time replaces its earlier value, and a key that was never set
         * reads back as null.
         */
        private final Map<String, KDValue> values = new HashMap<>();

        public void setPropertyValue(String key, KDValue value) {
            values.put(key, value);
        }

        public KDValue getPropertyValue(String key) {
            return values.get(key);
        }
    }
}
