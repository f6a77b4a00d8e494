package kd.epm.eb.common.cache;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.DetailPermSqlBuilder;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * A user's member permissions, from the permission records. Data rights (read, write) are held per business
 * model, management rights (manager, give) for the whole model. With checkManager, a model manager holds all.
 */
public class DimMembPermHelper {
    /** Permitted member ids, kept with the version they were read at. */
    private static final Map<String, Map.Entry<Long, Set<Long>>> PERM_MEMBERS = new ConcurrentHashMap<>();

    public static DimMemberPermChecker getPermChecker(Long modelId, Long bizModelId, List<String> dimNumbers,
                                                      boolean checkManager, Long userId, DimMembPermType type) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        boolean all = checkManager && MemberPermHelper.isModelManager(modelId, userId);
        return new DimMemberPermChecker(modelCache, all, all ? Collections.emptySet() : readRows(modelId, bizModelId,
                userId, DimMembPermUtil.getDimShortNumsStr(modelCache, dimNumbers, false), type));
    }

    /** The user's rows of each permission-control group (alone or combined) that lies among the dimensions. */
    public static Map<List<String>, Set<String>> getGroupRows(Long modelId, Long bizModelId, List<String> dimNumbers,
                                                            Long userId, DimMembPermType type) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<List<String>, Set<String>> groups = new LinkedHashMap<>();
        for (List<String> group : DimMembPermUtil.readCtrlDims(modelId, bizModelId)) {
            if (dimNumbers.containsAll(group)) {
                groups.put(group, readRows(modelId, bizModelId, userId,
                        DimMembPermUtil.getDimShortNumsStr(modelCache, group, false), type));
            }
        }
        return groups;
    }

    /** getPermMemberIds for the current user. */
    public static Set<Long> getPermMembIds(String dimNumber, Long modelId, Long bizModelId, Long viewId,
                                           DimMembPermType type, boolean checkManager) {
        return getPermMemberIds(UserUtils.getUserId(), dimNumber, modelId, bizModelId, viewId, type, checkManager);
    }

    /**
     * The ids of the members of the view (the dimension's tree when none) on which the user holds the permission;
     * null when the dimension is not under permission control, so nothing is restricted.
     */
    public static Set<Long> getPermMemberIds(Long userId, String dimNumber, Long modelId, Long bizModelId, Long viewId,
                                             DimMembPermType type, boolean checkManager) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        if (DimMembPermUtil.getPermControlDim(modelId).stream().noneMatch(d -> d.getNumber().equals(dimNumber))) {
            return null;
        }
        List<Member> members = modelCache.getMembers(viewId, dimNumber);
        Set<Long> ids = new LinkedHashSet<>();
        if (checkManager && MemberPermHelper.isModelManager(modelId, userId)) {
            members.forEach(m -> ids.add(m.getId()));
            return ids;
        }
        String dimNums = DimMembPermUtil.getDimShortNumsStr(modelCache, Collections.singletonList(dimNumber), false);
        Long biz = type.getGroup() == PermGroupEnum.DATA ? bizModelId : null;
        long ver = DimMembPermVerHelper.getVer(modelId, userId, dimNums, biz);
        String key = DB.getUrl() + '|' + modelId + '|' + userId + '|' + dimNums + '|' + biz + '|' + viewId + '|' + type;
        Map.Entry<Long, Set<Long>> cached = PERM_MEMBERS.get(key);
        if (cached != null && cached.getKey() == ver) {
            return new LinkedHashSet<>(cached.getValue());
        }
        Set<String> rows = readRows(modelId, biz, userId, dimNums, type);
        members.stream().filter(m -> rows.contains(m.getId() + ",")).forEach(m -> ids.add(m.getId()));
        PERM_MEMBERS.put(key, new AbstractMap.SimpleEntry<>(ver, new LinkedHashSet<>(ids)));
        return ids;
    }

    /** The member combinations of the user's records that give the permission. */
    private static Set<String> readRows(Long modelId, Long bizModelId, Long userId, String dimNums, DimMembPermType type) {
        Set<Long> mainIds = MembPermRecordUtil.readMainIds(modelId, type.getGroup() == PermGroupEnum.DATA ? bizModelId : null,
                userId, type.getGroup(), dimNums);
        Set<String> rows = new HashSet<>();
        if (!mainIds.isEmpty()) {
            DetailPermSqlBuilder detail = new DetailPermSqlBuilder();
            detail.setMainIdsFilter(mainIds);
            MembPermRecordUtil.readPermRecord(detail, row -> {
                if (DimMembPermType.getTypeByValue(row.getString("fpermtype")).covers(type)) {
                    rows.add(row.getString("fmemberids"));
                }
            });
        }
        return rows;
    }
}
