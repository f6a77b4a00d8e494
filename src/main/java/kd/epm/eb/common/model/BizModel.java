package kd.epm.eb.common.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * A budget model (epm_model).
 */
public class BizModel {
    private final Long id;
    private final String number;
    private final boolean eb;

    /** A model from an epm_model row with id, number and reporttype. */
    public BizModel(DynamicObject model) {
        this.id = model.getLong("id");
        this.number = model.getString("number");
        this.eb = isEBByModel(model);
    }

    /** True for a model of the EB application (report type), whose cube is the model itself. */
    public static boolean isEBByModel(DynamicObject model) {
        return model != null && ApplicationTypeEnum.EB.getIndex().equals(model.getString("reporttype"));
    }

    public Long getId() {
        return id;
    }

    public IModelCacheHelper getModelCache() {
        return ModelCacheContext.getOrCreate(id);
    }

    public String getNumber() {
        return number;
    }

    public boolean isEBByModel() {
        return eb;
    }

    /** The business model that budget control reads: the model's first one; 0 when it has none (an EB model may not). */
    public Long getControlBusModelId() {
        DynamicObject row = QueryServiceHelper.queryOne("eb_businessmodel", "id", new QFilter("model", "=", id).toArray());
        return row == null ? 0L : row.getLong("id");
    }

    /** The model's dimension with that number (epm_dimension); null when it has none. */
    public Dimension getDimension(String dimNumber) {
        DynamicObject row = QueryServiceHelper.queryOne("epm_dimension", "id,number,shortnumber,membermodel",
                new QFilter("model", "=", id).and("number", "=", dimNumber).toArray());
        return row == null ? null : Dimension.loadFromDynamicobject(row);
    }

    /** The model's own cube: an EB model is a cube under its number. */
    public String getCubeNumber() {
        return number;
    }
}
