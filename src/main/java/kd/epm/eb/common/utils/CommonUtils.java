package kd.epm.eb.common.utils;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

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

    /** The numbers of the model's dimensions. */
    public static List<String> getAllDimNumber(Long modelId) {
        return Arrays.asList(ModelCacheContext.getOrCreate(modelId).getModelobj().getDimensionNums());
    }

    /** The member of the dimension's tree with that number; null when there is none. */
    public static Member getMemberByNumber(Dimension dimension, Long modelId, String number) {
        DynamicObject row = QueryServiceHelper.queryOne(dimension.getMemberModel(), "id,name,number,isleaf",
                new QFilter("model", "=", modelId).and("dimension", "=", dimension.getId()).and("number", "=", number).toArray());
        if (row == null) {
            return null;
        }
        Member member = new Member(row.getLong("id"), row.getString("name"), row.getString("number"));
        member.setLeaf(row.getBoolean("isleaf"));
        member.setDimension(dimension);
        return member;
    }
}
