/*
 * Bundles the inputs for reading several users' permission records on one dimension: the group,
 * the dimension, the users, and a checker for whether the asking user may give each record. All
 * fields are plain properties with no checks.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;

/**
 * The parameters of the query of users' permission records on one dimension.
 */
public class PermRecordQueryServiceParam extends PermServiceParam {
    private PermGroupEnum permGroup;
    private Dimension dimension;
    /**
     * Keys are user ids. The map is stored and returned as the same reference, so later changes to
     * the caller's map show through.
     */
    private Map<Long, String> targetUserMap;
    /**
     * This is the checker type that SimpleDetailRecordHandler calls for each member to set
     * canGive. It is null until set.
     */
    private DimMemberPermChecker givePermsChecker;

    public PermGroupEnum getPermGroup() {
        return permGroup;
    }

    public void setPermGroup(PermGroupEnum permGroup) {
        this.permGroup = permGroup;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public Map<Long, String> getTargetUserMap() {
        return targetUserMap;
    }

    public void setTargetUserMap(Map<Long, String> targetUserMap) {
        this.targetUserMap = targetUserMap;
    }

    public DimMemberPermChecker getGivePermsChecker() {
        return givePermsChecker;
    }

    public void setGivePermsChecker(DimMemberPermChecker givePermsChecker) {
        this.givePermsChecker = givePermsChecker;
    }
}
