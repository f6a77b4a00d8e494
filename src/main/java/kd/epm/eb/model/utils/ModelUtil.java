package kd.epm.eb.model.utils;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * Model kinds.
 */
public class ModelUtil {

    /** True for a model of the EB or BG application. */
    public static boolean isEbOrBgModel(Long modelId) {
        String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
        return ApplicationTypeEnum.EB.getIndex().equals(reportType) || ApplicationTypeEnum.BG.getIndex().equals(reportType);
    }
}
