package kd.epm.eb.common.utils;

import java.util.function.Supplier;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.model.BizModel;

/**
 * Models by number and the default values of forms.
 */
public class CommonUtils {

    /** The model shown under that number; an unknown number is a business error. */
    public static BizModel getModel(String modelNumber) {
        Long modelId = ModelServiceHelper.getModelIdByShowNumber(modelNumber);
        if (modelId == null) {
            throw new KDBizException(ResManager.loadKDString("体系%s不存在。", "CommonUtils_0", "epm-eb-common", modelNumber));
        }
        return ModelUtils.getBizModel(modelId);
    }

    /** The default value of the form's field, from the form's metadata; the fallback's value when it has none. */
    public static Object getMetaDataFieldDefaultValue(String formNumber, String fieldKey, Supplier<?> fallback) {
        DynamicProperty field = EntityMetadataCache.getDataEntityType(formNumber).getProperty(fieldKey);
        Object value = field == null ? null : field.getDefValue();
        return value == null ? fallback.get() : value;
    }
}
