package kd.epm.eb.common.permission.membPerm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.permission.DimMembPermUtil;

/**
 * A user's permission of one kind over a set of dimensions: all of it (a model manager) or the member
 * combinations of the user's records (member ids in the model's dimension order, each followed by ",").
 */
public class DimMemberPermChecker {
    private final IModelCacheHelper modelCache;
    private final boolean allPerm;
    private final Set<String> rows;

    public DimMemberPermChecker(IModelCacheHelper modelCache, boolean allPerm, Set<String> rows) {
        this.modelCache = modelCache;
        this.allPerm = allPerm;
        this.rows = rows;
    }

    public boolean hasAllPerm() {
        return allPerm;
    }

    /** Whether the user holds the combination (dimension number to member). */
    public boolean check(Map<String, MemberItem> memberGroup) {
        if (allPerm) {
            return true;
        }
        Map<String, Long> ids = new HashMap<>(memberGroup.size());
        memberGroup.forEach((dimNumber, item) -> ids.put(dimNumber, item.getId()));
        return rows.contains(DimMembPermUtil.getMembIdsStr(modelCache, ids));
    }
}
