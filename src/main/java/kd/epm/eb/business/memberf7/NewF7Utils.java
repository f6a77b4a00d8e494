package kd.epm.eb.business.memberf7;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/**
 * The default parameters of the member selectors of a model's dimension.
 */
public class NewF7Utils {

    /** A single-select F7 on the dimension. */
    public static MemberF7Parameter singleF7(Long modelId, Long dimensionId) {
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimensionId);
        return new MemberF7Parameter(modelId, dimensionId, dimension.getNumber(), dimension.getMemberModel());
    }

    /** A multi-select F7 on the dimension row (id, number, membermodel). */
    public static MemberF7Parameter multipleF8(Long modelId, DynamicObject dimension) {
        return new MemberF7Parameter(modelId, dimension.getLong("id"), dimension.getString("number"),
                dimension.getString("membermodel"));
    }
}
