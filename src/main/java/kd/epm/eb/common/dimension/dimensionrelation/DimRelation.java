package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * A dimension relation scheme of a model: its dimensions in entry order, each with the seq that names its column of
 * the relation rows (fdimension&lt;seq&gt;) and the custom property it is bound to (0 when the column holds members).
 */
public class DimRelation {
    private final Long modelId;
    private final Long id;
    private final List<Entry> entries = new ArrayList<>();

    public DimRelation(Long modelId, DynamicObject relationObj) {
        this.modelId = modelId;
        this.id = relationObj.getLong("id");
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        for (DynamicObject row : relationObj.getDynamicObjectCollection("entryentity")) {
            Dimension dim = cache.getDimension(row.getLong("dimension_id"));
            // a repeated dimension keeps its first entry
            if (dim != null && indexOf(dim.getNumber()) < 0) {
                entries.add(new Entry(dim.getNumber(), row.getInt("seq"), row.getLong("dimproperty_id")));
            }
        }
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getId() {
        return id;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    /** The index of the dimension's entry, -1 when the scheme has none. */
    public int indexOf(String dimNumber) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getDimNumber().equals(dimNumber)) {
                return i;
            }
        }
        return -1;
    }

    /** One dimension of the scheme. */
    public static class Entry {
        private final String dimNumber;
        private final int seq;
        private final long propertyId;

        Entry(String dimNumber, int seq, long propertyId) {
            this.dimNumber = dimNumber;
            this.seq = seq;
            this.propertyId = propertyId;
        }

        public String getDimNumber() {
            return dimNumber;
        }

        /** The column of the relation rows: fdimension&lt;seq&gt;. */
        public String getColumn() {
            return "fdimension" + seq;
        }

        public long getPropertyId() {
            return propertyId;
        }
    }
}
