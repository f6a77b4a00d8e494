package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A dataset (eb_dataset) of a model: a cube of some of the model's dimensions, read through a business model.
 */
public class Dataset extends BaseCache {
    private Long businessModelId;

    /** A dataset from an eb_dataset row. */
    public static Dataset of(DynamicObject row) {
        Dataset d = new Dataset();
        d.setId(row.getLong("id"));
        d.setNumber(row.getString("number"));
        d.setName(row.getString("name"));
        d.businessModelId = row.getLong("businessmodel");
        return d;
    }

    public static List<Dataset> of(DynamicObject[] rows) {
        List<Dataset> list = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            list.add(of(row));
        }
        return list;
    }

    public Long getBusinessModelId() {
        return businessModelId;
    }
}
