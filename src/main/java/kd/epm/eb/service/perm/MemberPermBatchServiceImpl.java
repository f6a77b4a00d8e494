/*
 * Validates a batch grant request, resolves each user's rows of member numbers, keeps the rows the
 * current user may give, and writes them in one transaction. batchSaveDataPerm drives the flow:
 * selBizModel and checkDims validate the request, a give checker sorts each row into userRows
 * (keyed by user id) or noPermMembers, save merges userRows into the stored records, and the
 * permission version is bumped only when a row was written. The asManager flag, set through the
 * protected constructor, turns the per-row filter into an all-or-nothing refusal before any member
 * is read.
 */
package kd.epm.eb.service.perm;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.permission.DetailPermSqlBuilder;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.DimPermBatchRequest;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Batch grant of member permissions by a user who may give them: each member combination is granted where the
 * current user holds the give permission on it (a model manager on all); the others come back in noPermMembers.
 * The grants are records (a main record per user, model, business model, group and dimension set, a detail row
 * per member combination and type) that the member permission queries read.
 */
public class MemberPermBatchServiceImpl {
    private static final String APP = "epm-eb-mservice";

    /** Only a model manager may grant, as a whole. */
    private final boolean asManager;

    /**
     * With asManager false, a row the current user may not give is reported back rather than
     * refusing the request.
     */
    public MemberPermBatchServiceImpl() {
        this(false);
    }

    protected MemberPermBatchServiceImpl(boolean asManager) {
        this.asManager = asManager;
    }

    /**
     * Every check runs before save, so a KDBizException from any of them leaves nothing written.
     * The result map holds successCount (detail rows newly inserted) and noPermMembers.
     */
    public Map<String, Object> batchSaveDataPerm(DimPermBatchRequest request) {
        if (StringUtils.isEmpty(request.getModelNumber())) {
            throw new KDBizException(ResManager.loadKDString("传入的体系编码为空,请检查。", "MemberPermServiceImpl_1", APP));
        }
        Long modelId = ModelServiceHelper.getModelIdByShowNumber(request.getModelNumber());
        if (modelId == null) {
            throw new KDBizException(ResManager.loadKDString("编码为%s的体系不存在,请检查。", "MemberPermServiceImpl_6", APP,
                    request.getModelNumber()));
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        DimMembPermType type = DimMembPermType.getTypeByValue(request.getPermType());
        if (type == null) {
            throw new KDBizException(ResManager.loadKDString("授权类型%s不存在,请检查。", "MemberPermBatchServiceImpl_1", APP,
                    request.getPermType()));
        }
        // Only permission types of the DATA group are tied to a business model; any other type
        // keeps bizModelId null, which save stores as 0.
        Long bizModelId = type.getGroup() == PermGroupEnum.DATA ? selBizModel(modelCache.getModelobj(), request) : null;
        List<String> dimNumbers = request.getDimNumbers();
        checkDims(modelCache, bizModelId, dimNumbers);
        DimMemberPermChecker giveChecker = DimMembPermHelper.getPermChecker(modelId, bizModelId, dimNumbers, true,
                UserUtils.getUserId(), DimMembPermType.GIVE);
        // A manager-only service refuses here when the checker does not report all permissions;
        // otherwise the checker decides row by row below.
        if (asManager && !giveChecker.hasAllPerm()) {
            throw new KDBizException(ResManager.loadKDString("当前用户非体系管理员，不可批量授权。", "MemberPermBatchServiceImpl_2", APP));
        }
        Map<String, List<List<String>>> permMembers = request.getPermMembers();
        if (CollectionUtils.isEmpty(permMembers)) {
            throw new KDBizException(ResManager.loadKDString("授权的维度成员为空,请检查。", "MemberPermBatchServiceImpl_3", APP));
        }
        // Users are looked up in one call. A user number missing from the result stops the whole
        // request, even after earlier users' rows were collected, because nothing is saved until
        // the loop ends.
        Map<String, UserInfo> users = UserUtils.getUserInfoBat(permMembers.keySet());
        Set<String> noPermMembers = new LinkedHashSet<>();
        Map<Long, Set<String>> userRows = new LinkedHashMap<>();
        for (Map.Entry<String, List<List<String>>> userMembers : permMembers.entrySet()) {
            UserInfo user = users.get(userMembers.getKey());
            if (user == null) {
                throw new KDBizException(ResManager.loadKDString("编码为%s的用户不存在", "DimMemberPermDelService_11", APP,
                        userMembers.getKey()));
            }
            // Two request keys that resolve to the same user id share one set. The LinkedHashSet
            // drops duplicate rows and keeps their order.
            Set<String> rows = userRows.computeIfAbsent(user.getId(), k -> new LinkedHashSet<>());
            // The index is 1-based for the message: a bad second row of a user reports 2.
            int rowIndex = 0;
            for (List<String> memberNumbers : userMembers.getValue()) {
                rowIndex++;
                // A row needs exactly one member number per dimension, in dimNumbers order. For
                // example, dimNumbers [Entity, Account] takes rows such as [E0101, A0101].
                if (memberNumbers == null || memberNumbers.size() != dimNumbers.size()) {
                    throw new KDBizException(ResManager.loadKDString("用户%1$s第%2$s行数据维度数量与维度编码数量不一致,请检查。",
                            "DimMemberPermDelService_8", APP, user.getNumber(), rowIndex));
                }
                Map<String, MemberItem> items = new HashMap<>(dimNumbers.size());
                Map<String, Long> ids = new HashMap<>(dimNumbers.size());
                for (int i = 0; i < dimNumbers.size(); i++) {
                    // Members are looked up through the business model's view where it has one, so
                    // a member outside that view is not found and stops the request.
                    Member member = modelCache.getMemberByAnyView(bizModelId, dimNumbers.get(i), memberNumbers.get(i));
                    if (member == null) {
                        throw new KDBizException(ResManager.loadKDString("%1$s维度下不存在编码为%2$s的成员",
                                "DimMemberPermDelService_9", APP, dimNumbers.get(i), memberNumbers.get(i)));
                    }
                    items.put(dimNumbers.get(i), new MemberItem(true, member.getId(), member.getNumber()));
                    ids.put(dimNumbers.get(i), member.getId());
                }
                // A row the user may give is stored as the member-id string that getMembIdsStr
                // builds. A refused row is reported as its list's toString, such as "[E0101,
                // A0101]", and does not stop the other rows.
                if (giveChecker.check(items)) {
                    rows.add(DimMembPermUtil.getMembIdsStr(modelCache, ids));
                } else {
                    noPermMembers.add(memberNumbers.toString());
                }
            }
        }
        // This string names the dimension set; it keys both the main record in save and the
        // version update.
        String dimNums = DimMembPermUtil.getDimShortNumsStr(modelCache, dimNumbers, false);
        int successCount = save(modelId, bizModelId, dimNums, type, userRows);
        // A request whose rows are all held already adds nothing, and so leaves the versions
        // unchanged.
        if (successCount > 0) {
            DimMembPermVerHelper.updateVer(modelId, userRows.keySet(), Collections.singleton(dimNums),
                    Collections.singleton(bizModelId));
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("successCount", successCount);
        data.put("noPermMembers", noPermMembers);
        return data;
    }

    /** The business model the request names; a model of the newer kind has AunnalBudget by default. */
    private Long selBizModel(Model model, DimPermBatchRequest request) {
        // An explicit business model number wins. A blank number gives null on an older-kind model
        // and "AunnalBudget" on a newer-kind one. A number that resolves to no business model
        // throws.
        String number = request.getBusinessModelNumber();
        if (StringUtils.isEmpty(number)) {
            if (!model.isModelByNewEB()) {
                return null;
            }
            number = "AunnalBudget";
        }
        Long bizModelId = CommonServiceHelper.getBusModelIdByNumber(model.getId(), number);
        if (bizModelId == null) {
            throw new KDBizException(ResManager.loadKDString("未查询到相应的业务模型，请检查。", "MemberPermServiceImpl_4", APP));
        }
        return bizModelId;
    }

    /** One dimension under permission control, or the dimensions of one combined-control group. */
    private void checkDims(IModelCacheHelper modelCache, Long bizModelId, List<String> dimNumbers) {
        // The list must be non-empty and every number must be a dimension of the model.
        if (CollectionUtils.isEmpty(dimNumbers)) {
            throw new KDBizException(ResManager.loadKDString("维度编码数组[dimNumbers]为空,请检查。", "DimMemberPermDelService_12", APP));
        }
        for (String dimNumber : dimNumbers) {
            if (modelCache.getDimension(dimNumber) == null) {
                throw new KDBizException(ResManager.loadKDString("编码为%s的维度不存在", "DimMemberPermDelService_13", APP, dimNumber));
            }
        }
        Long modelId = modelCache.getModelobj().getId();
        Set<String> dims = new HashSet<>(dimNumbers);
        // A single dimension must be one of the model's permission-control dimensions.
        if (dimNumbers.size() == 1 && DimMembPermUtil.getPermControlDim(modelId).stream()
                .noneMatch(d -> dims.contains(d.getNumber()))) {
            throw new KDBizException(ResManager.loadKDString("编码为%s的维度不是控权维度", "DimMemberPermDelService_14", APP,
                    dimNumbers.get(0)));
        }
        // Several dimensions must equal one combined-control group as a set, in any order:
        // [Account, Entity] matches a group {Entity, Account}, but [Entity] plus an extra
        // dimension does not.
        if (dimNumbers.size() > 1 && DimMembPermUtil.getPermControlDimGroup(modelId, bizModelId).stream()
                .noneMatch(g -> g.getDimNums().size() == dims.size() && dims.containsAll(g.getDimNums()))) {
            throw new KDBizException(ResManager.loadKDString("维度组合%s未设置组合控权。", "DimMemberPermDelService_15", APP,
                    dimNumbers.toString()));
        }
    }

    /** Adds the rows each user does not hold yet, under the user's main record (made when missing). */
    private int save(Long modelId, Long bizModelId, String dimNums, DimMembPermType type, Map<Long, Set<String>> userRows) {
        // Counts only the detail rows added by this call, summed over all users.
        int count = 0;
        // All users are written in one transaction. Any RuntimeException marks it for rollback and
        // is rethrown, so a failure on a later user also drops the earlier users' rows.
        try (TXHandle tx = TX.required("batchSaveMembPerm")) {
            try {
                for (Map.Entry<Long, Set<String>> rows : userRows.entrySet()) {
                    Set<Long> mainIds = MembPermRecordUtil.readMainIds(modelId, bizModelId, rows.getKey(), type.getGroup(), dimNums);
                    // The main record is keyed by model, business model, user, permission group
                    // and dimension set. If several match, the first one read is used.
                    Long mainId = mainIds.isEmpty() ? null : mainIds.iterator().next();
                    DimMembPermRecord record = new DimMembPermRecord(mainId == null ? DBServiceHelper.genGlobalLongId() : mainId,
                            modelId, bizModelId == null ? 0L : bizModelId, rows.getKey(), type.getGroup(), dimNums);
                    Set<String> held = new HashSet<>();
                    // A user without a main record gets one with a new id. A user whose row set is
                    // empty still gets one here.
                    if (mainId == null) {
                        MembPermRecordUtil.batchSaveMainRecord(Collections.singletonList(record), false);
                    } else {
                        DetailPermSqlBuilder detail = new DetailPermSqlBuilder();
                        detail.setMainIdsFilter(Collections.singleton(mainId));
                        // The rows already held under this main record, limited to this permission
                        // type, become the held set.
                        MembPermRecordUtil.readPermRecord(detail, row -> {
                            if (type.getValue().equals(row.getString("fpermtype"))) {
                                held.add(row.getString("fmemberids"));
                            }
                        });
                    }
                    for (String row : rows.getValue()) {
                        // held.add is false for a row already stored with this type, so a grant
                        // that repeats a held row adds nothing and is not counted.
                        if (held.add(row)) {
                            record.getDetails().add(new Object[]{DBServiceHelper.genGlobalLongId(), row, type.getValue()});
                        }
                    }
                    MembPermRecordUtil.saveDetailRecord(Collections.singletonList(record), false, false);
                    count += record.getDetails().size();
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return count;
    }
}
