package kd.epm.eb.common.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * A budget model (epm_model).
 */
public class BizModel {
    private final Long id;

    public BizModel(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public IModelCacheHelper getModelCache() {
        return ModelCacheContext.getOrCreate(id);
    }

    /** True for a model of the EB application (report type), whose cube is the model itself. */
    public static boolean isEBByModel(DynamicObject model) {
        return model != null && ApplicationTypeEnum.EB.getIndex().equals(model.getString("reporttype"));
    }
}
