package kd.epm.eb.common.cache.threadlocal;

import java.util.List;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.utils.UserUtils;

/**
 * What a request reads about its user.
 */
public class EpmThreadLocalUtils {

    /**
     * The user's (null: the current user's) permission checker over the dimensions; a model manager holds all. It also
     * holds the rows of each permission-control group among the dimensions, for a check by fixed groups.
     */
    public static DimMemberPermChecker getDimPermChecker(Long modelId, Long busModelId, List<String> dimNumbers,
                                                         Long userId, DimMembPermType permType) {
        Long user = userId == null ? UserUtils.getUserId() : userId;
        DimMemberPermChecker checker = DimMembPermHelper.getPermChecker(modelId, busModelId, dimNumbers, true, user, permType);
        if (!checker.hasAllPerm()) {
            checker.setGroupRows(DimMembPermHelper.getGroupRows(modelId, busModelId, dimNumbers, user, permType));
        }
        return checker;
    }
}
