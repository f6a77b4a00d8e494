package kd.epm.eb.common.permission.pojo;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

/**
 * The members of a dimension as a business model reads them (its views of the dimension, else the dimension's tree).
 */
public class MemberTree {
    private final Dimension dimension;
    private final Long bizModelId;
    private final IModelCacheHelper modelCache;

    public MemberTree(Dimension dimension, Long bizModelId) {
        this.dimension = dimension;
        this.bizModelId = bizModelId;
        Long modelId = QueryServiceHelper.queryOne("epm_dimension", "model",
                new QFilter("id", "=", dimension.getId()).toArray()).getLong("model");
        this.modelCache = ModelCacheContext.getOrCreate(modelId);
    }

    public String getDimNum() {
        return dimension.getNumber();
    }

    /** The member of that number, or null when the business model does not read it. */
    public Member getMember(String memberNumber) {
        return modelCache.getMemberByAnyView(bizModelId, dimension.getNumber(), memberNumber);
    }
}
