package kd.epm.eb.common.permission.membPerm;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.permission.DimMembPermUtil;

/**
 * A user's permission of one kind over a set of dimensions: all of it (a model manager) or the member
 * combinations of the user's records (member ids in the model's dimension order, each followed by ","). With a
 * fixed group, a combination is checked on each permission-control group among its dimensions instead.
 */
public class DimMemberPermChecker {
    private final IModelCacheHelper modelCache;
    private final boolean allPerm;
    private final Set<String> rows;
    private boolean fixDimGroup;
    private Map<List<String>, Set<String>> groupRows = Collections.emptyMap();

    public DimMemberPermChecker(IModelCacheHelper modelCache, boolean allPerm, Set<String> rows) {
        this.modelCache = modelCache;
        this.allPerm = allPerm;
        this.rows = rows;
    }

    public boolean hasAllPerm() {
        return allPerm;
    }

    /** Whether the user holds the combination (dimension number to member). */
    public boolean check(Map<String, ? extends MemberItem> memberGroup) {
        if (allPerm) {
            return true;
        }
        Map<String, Long> ids = new HashMap<>(memberGroup.size());
        memberGroup.forEach((dimNumber, item) -> ids.put(dimNumber, item.getId()));
        return rows.contains(DimMembPermUtil.getMembIdsStr(modelCache, ids));
    }

    public void setFixDimGroup(boolean fixDimGroup) {
        this.fixDimGroup = fixDimGroup;
    }

    /** The user's rows of each permission-control group (its dimension numbers). */
    public void setGroupRows(Map<List<String>, Set<String>> groupRows) {
        this.groupRows = groupRows;
    }

    /** Whether the user holds the combination: as a whole, or with a fixed group in each control group's members. */
    public boolean checkPerm(Map<String, ? extends MemberItem> memberGroup) {
        if (allPerm || !fixDimGroup) {
            return check(memberGroup);
        }
        for (Map.Entry<List<String>, Set<String>> group : groupRows.entrySet()) {
            Map<String, Long> ids = new HashMap<>(group.getKey().size());
            group.getKey().forEach(dimNumber -> ids.put(dimNumber, memberGroup.get(dimNumber).getId()));
            if (!group.getValue().contains(DimMembPermUtil.getMembIdsStr(modelCache, ids))) {
                return false;
            }
        }
        return true;
    }
}
