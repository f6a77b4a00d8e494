/*
 * Deletes dimension-member permission detail rows for a set of target users, as described by a
 * request map. parserParam fills a PermDelServiceParam in a fixed order: the permission group, the
 * business model for data permissions, the dimensions (checked against controlled dimensions or
 * dimension groups), the current user's grant checker, the target users, and then the member rows
 * to delete. executeService reads the users' main permission records and deletes the matching
 * detail rows, either by member id or by entry id. When anything was deleted it bumps the
 * permission version. Rows the current user may not grant are skipped and collected in
 * noPermMembers, which getResultData returns.
 */
package kd.epm.eb.service.member;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.DetailPermSqlBuilder;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MainRecordSqlBuilder;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.permission.pojo.PermDelServiceParam;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.permission.pojo.PermServiceParam;
import kd.epm.eb.common.permission.policyUtils.DetailRecordByRowFilterHandler;
import kd.epm.eb.common.permission.policyUtils.MainRecord4MapHandler;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.UserUtils;

public class DimMemberPermDelService extends MemberPermServiceBase {

    /**
     * Upper bound on member rows summed over all users in one request. The running total is
     * checked after each user's rows are added, so 150000 rows for one user plus 60000 for the
     * next fails on the second user.
     */
    private static final int maxMemberListSize = 200000;

    /**
     * Holds the text form of each row skipped by the grant check, such as "[a1, b1]". It is kept
     * per service instance.
     */
    private Set<String> noPermMembers = new HashSet<>(16);
    /**
     * Counts the deleted detail rows. -1 marks the whole-row delete by member id, where no count
     * is taken; 0 after execution means nothing was deleted and the result is marked failed.
     */
    private int successCount = 0;
    @Override
    public void executeService(PermServiceParam serviceParam) {
        PermDelServiceParam _serviceParam = (PermDelServiceParam) serviceParam;
        Map<Long, Set<String>> toDelMemberMap = _serviceParam.getToDelMemberMap();
        Set<Long> refMemberIdSet = _serviceParam.getRefMemberIdSet();
        // Both the per-user id strings and the flat set of member ids come from selDelMembers. If
        // either is empty, nothing is read or deleted and the result is left untouched.
        if(CollectionUtils.isNotEmpty(toDelMemberMap) && CollectionUtils.isNotEmpty(refMemberIdSet)) {
            List<MemberTree> dimensionTrees = _serviceParam.getDimensionTrees();
            List<String> dimensionNumbers = dimensionTrees.stream().map(MemberTree::getDimNum).collect(Collectors.toList());
            IModelCacheHelper modelCache = _serviceParam.getModelCacheHelper();
            // The short-number string identifies the dimension combination. It filters the main
            // records here and is also the key whose version is bumped after deletion.
            String dimShortNumsStr = DimMembPermUtil.getDimShortNumsStr(modelCache, dimensionNumbers, false);
            Long modelId = _serviceParam.getModelId();
            Map<String, Long> targetUserIdNumberMap = _serviceParam.getTargetUserIdNumberMap();
            Long bizModeId = _serviceParam.getBizModeId();
            DimMemberPermChecker givePermChecker = _serviceParam.getGivePermChecker();
            //读取目标用户在当前模型、业务模型、授权类型及维度组合下的主记录
            MainRecordSqlBuilder sqlBuilder = new MainRecordSqlBuilder();
            sqlBuilder.setModelFilter(modelId);
            sqlBuilder.setBCRFilter(bizModeId);
            sqlBuilder.setUsersFilter(targetUserIdNumberMap.values());
            sqlBuilder.setPermGroupFilter(_serviceParam.getPermType());
            sqlBuilder.setDimShortNumFilter(dimShortNumsStr);
            // Collects the main records into a map keyed by main record id, with the fuid column
            // as the value. The map then scopes the deletes and links detail rows back to users.
            MainRecord4MapHandler<Long> mainRecord4MapHandler = new MainRecord4MapHandler<>("fuid");
            MembPermRecordUtil.readPermRecord(sqlBuilder, mainRecord4MapHandler);
            Map<Long,Long> mainIdUserMap = mainRecord4MapHandler.getResult();
            // With no matching main record it returns before touching any detail rows, and the
            // result is not marked failed.
            if (mainIdUserMap.isEmpty()){
                log.info("DimMemberPermDelService: mainIds is empty");return;
            }
            // With one dimension, one user and a checker that grants everything, every row whose
            // member id is in refMemberIdSet belongs to the request. Rows are therefore deleted by
            // member id directly, without reading them first.
            if (dimensionTrees.size()==1 && toDelMemberMap.size()==1 && givePermChecker.hasAllPerm()){
                //这种情况,按成员ID删整行
                successCount = -1;
                MembPermRecordUtil.delDetailRecordByMemberIds(_serviceParam.isOpenNewTx(),mainIdUserMap.keySet(),refMemberIdSet);
            }else {
                //删指定维度成员ID行 那要读组合主体符合条件(注意有无全维度, 敲定的维度数)的membIds
                DetailPermSqlBuilder detailPermSqlBuilder = new DetailPermSqlBuilder();
                detailPermSqlBuilder.setMainIdsFilter(mainIdUserMap.keySet());
                detailPermSqlBuilder.setMembIdsFilter(refMemberIdSet);
                // The handler receives the requested dimension order, their positions in the
                // group, the per-user id strings and the main-to-user map. It returns the entry
                // ids of the detail rows it selects.
                DetailRecordByRowFilterHandler detailRecordHandler = new DetailRecordByRowFilterHandler(dimensionNumbers, _serviceParam.getDimIndexList(), toDelMemberMap, mainIdUserMap);
                MembPermRecordUtil.readPermRecord(detailPermSqlBuilder,detailRecordHandler);
                List<Long> entryIdList = detailRecordHandler.getResult();
                if (CollectionUtils.isNotEmpty(entryIdList)){
                    successCount = entryIdList.size();
                    MembPermRecordUtil.delDetailRecordByEntryIds(_serviceParam.isOpenNewTx(),entryIdList);
                }
            }
            // The version is bumped for every target user, the dimension combination and the
            // business model, regardless of which users' rows were actually hit.
            if (successCount > 0 || successCount == -1) {
                //涉及人员的,都更新一个
                DimMembPermVerHelper.updateVer(modelId, new HashSet<>(targetUserIdNumberMap.values()), Sets.newHashSet(dimShortNumsStr), Sets.newHashSet(bizModeId));
            } else {
                getResult().setSuccess(false);
            }
        }
    }
    /**
     * Builds the grant checker for the current user over the requested dimensions and stores it on
     * the parameter, so selDimensionTrees must run first. Deleting manager permissions is refused
     * unless this checker reports full permission.
     */
    public void initPermChecker(PermDelServiceParam _serviceParam){
        List<MemberTree> dimensions = _serviceParam.getDimensionTrees();
        List<String> dimNumbers = dimensions.stream().map(MemberTree::getDimNum).collect(Collectors.toList());
        Long modelId = _serviceParam.getModelId();
        Long bizModelId = _serviceParam.getBizModeId();
        DimMemberPermChecker dimMemberPermChecker = DimMembPermHelper.getPermChecker(modelId, bizModelId, dimNumbers, true, UserUtils.getUserId(), DimMembPermType.GIVE);
        _serviceParam.setGivePermChecker(dimMemberPermChecker);
        if (_serviceParam.getPermType()==PermGroupEnum.MANAGER && !_serviceParam.getGivePermChecker().hasAllPerm()){
            throwError(ResManager.loadKDString("当前用户非体系管理员，不可执行管理权的删除操作。", "DimMemberPermDelService_6", "epm-eb-mservice"));
        }
    }
    @Override
    public PermServiceParam parserParam(Map<String, Object> request) {
        PermDelServiceParam _serviceParam = (PermDelServiceParam) super.parserParam(request);
        _serviceParam.setPermType(selPermTypeGroup(request));
        // Only data permissions are scoped by a business model here; for other groups bizModeId is
        // not set by this method.
        if (_serviceParam.getPermType()== PermGroupEnum.DATA){
            selBizModel(_serviceParam,request);
        }
        //需要校验并组合维度
        selDimensionTrees(_serviceParam, request);
        //初始化授权权限校验器
        initPermChecker(_serviceParam);
        //必须先获取目标用户信息
        selTargetUserInfo(_serviceParam,request);
        // Member rows are resolved last because they need the dimension trees, the grant checker
        // and the user number-to-id map filled in above.
        selDelMembers(_serviceParam, request);
        selOpenTx(_serviceParam, request);
        return _serviceParam;
    }

    /**
     * Resolves the user numbers used as keys of delMemberNumbers into a number-to-id map. With no
     * delMemberNumbers the stored map is empty.
     */
    private void selTargetUserInfo(PermDelServiceParam _serviceParam, Map<String, Object> request) {
        Map<String, Long> userInfoMap = new HashMap<>(16);
        Map<String, List<List<String>>> delMemberNumbers = (Map<String, List<List<String>>>) request.get("delMemberNumbers");
        if (CollectionUtils.isNotEmpty(delMemberNumbers)) {
            selTargetUsers(delMemberNumbers.keySet(), userInfo -> {
                userInfoMap.put(userInfo.getNumber(), userInfo.getId());
            });
        }
        _serviceParam.setTargetUserIdNumberMap(userInfoMap);
    }

    private void selOpenTx(PermDelServiceParam _serviceParam, Map<String, Object> request) {
        // Only null or "1" give true; any other value, such as "0", gives false.
        String openNewTx = (String) request.get("openNewTx");
        //未传时默认TRUE
        _serviceParam.setOpenNewTx(openNewTx==null || "1".equals(openNewTx));
    }

    /**
     * Turns each user's rows of member numbers into member ids; a row must hold one number per
     * requested dimension, in the same order. Each row becomes a string of its ids, each followed
     * by a comma, so ids 10 and 20 give "10,20,". These strings are stored per user id as the
     * to-delete map, and every id also goes into refMemberIdSet.
     */
    private void selDelMembers(PermDelServiceParam _serviceParam, Map<String, Object> request) {
        Map<String, List<List<String>>> delMemberNumbers = (Map<String, List<List<String>>>) request.get("delMemberNumbers");
        if (CollectionUtils.isNotEmpty(delMemberNumbers)) {
            Map<String, Long> targetUserIdNumberMap = _serviceParam.getTargetUserIdNumberMap();
            Map<Long, Set<String>> delMemberInfo = new HashMap<>(16);
            List<MemberTree> dimensions = _serviceParam.getDimensionTrees();
            DimMemberPermChecker givePermChecker = _serviceParam.getGivePermChecker();
            Map<String, MemberItem> memberGroup = new HashMap<>(dimensions.size());
            Set<Long> allMemberIds = new HashSet<>(16);
            int memberRowCount = 0;
            for(Map.Entry<String, List<List<String>>> userMemberNums : delMemberNumbers.entrySet()) {
                String userNumber = userMemberNums.getKey();
                // Relies on selTargetUserInfo having filled the map; this id becomes the key of
                // the to-delete map.
                Long userId = targetUserIdNumberMap.get(userNumber);
                List<List<String>> memberNumGroups = userMemberNums.getValue();
                if (CollectionUtils.isNotEmpty(memberNumGroups)) {
                    Set<String> memberIdStrSet = new HashSet<>(16);
                    int rowIndex = 1;
                    memberRowCount += memberNumGroups.size();
                    if (memberRowCount > maxMemberListSize) {
                        throwError(ResManager.loadKDString("删除的维度成员行数超出最大限制,请检查。", "DimMemberPermDelService_7", "epm-eb-mservice"));
                    }
                    StringBuilder idBuilder = new StringBuilder();
                    for (List<String> memberNumbers : memberNumGroups) {
                        // A null row, or one whose length differs from the dimension count, is
                        // reported through throwError with the user number and a 1-based row
                        // index.
                        if (memberNumbers==null || dimensions.size() != memberNumbers.size()){
                            throwError(ResManager.loadKDString("用户%1$s第%2$s行数据维度数量与维度编码数量不一致,请检查。", "DimMemberPermDelService_8", "epm-eb-mservice", userNumber, rowIndex));
                        }else {
                            List<Long> memberIds = new ArrayList<>(memberNumbers.size());
                            int colIndex = 0;
                            // The builder is reused across rows, so it is emptied before each row.
                            idBuilder.setLength(0);
                            for (String memberNumber : memberNumbers) {
                                MemberTree dimension = dimensions.get(colIndex);
                                Member member = dimension.getMember(memberNumber);
                                if (member == null) {
                                    throwError(ResManager.loadKDString("%1$s维度下不存在编码为%2$s的成员", "DimMemberPermDelService_9", "epm-eb-mservice", dimension.getDimNum(),memberNumber));
                                } else {
                                    // When the checker grants everything, memberGroup stays empty
                                    // and the per-row check below is skipped.
                                    if (!givePermChecker.hasAllPerm()) {
                                        memberGroup.put(dimension.getDimNum(), new MemberItem(true, member.getId(), member.getNumber()));
                                    }
                                    memberIds.add(member.getId());
                                    idBuilder.append(member.getId()).append(',');
                                }
                                colIndex++;
                            }
                            if (!memberGroup.isEmpty()) {
                                //校验权限
                                if (!givePermChecker.check(memberGroup)) {
                                    // A row the current user may not grant is recorded and skipped
                                    // without adding its ids. memberGroup is not cleared on this
                                    // path, but the next row puts a value under every dimension
                                    // key again.
                                    noPermMembers.add(memberNumbers.toString());
                                    rowIndex++;
                                    continue;
                                }
                                memberGroup.clear();
                            }
                            allMemberIds.addAll(memberIds);
                            memberIdStrSet.add(idBuilder.toString());
                        }
                        rowIndex++;
                    }
                    delMemberInfo.put(userId, memberIdStrSet);
                } else {
                    throwError(ResManager.loadKDString("用户%1$s要删除的成员不能为空，请检查。", "DimMemberPermDelService_18", "epm-eb-mservice", userNumber));
                }
            }
            _serviceParam.setToDelMemberMap(delMemberInfo);
            _serviceParam.setRefMemberIdSet(allMemberIds);
        }
    }

    /**
     * Resolves the requested dimension numbers to member trees and works out dimIndexList. Several
     * dimensions must, taken as a set, equal one configured permission group, and each requested
     * dimension's index in that group's list is recorded; for example, request [B, A] against
     * group [A, B] gives [1, 0]. A single dimension must be a permission-controlled dimension and
     * gets index 0.
     */
    private void selDimensionTrees(PermDelServiceParam _serviceParam, Map<String, Object> request) {
        List<String> dimNumbers = (List<String>) request.get("dimNumbers");
        if (CollectionUtils.isEmpty(dimNumbers)){
            throwError(ResManager.loadKDString("维度编码数组[dimNumbers]为空,请检查。", "DimMemberPermDelService_12", "epm-eb-mservice"));
        } else {
            List<MemberTree> dimensions = new ArrayList<>(dimNumbers.size());
            List<Integer> dimIndexList = new ArrayList<>(dimNumbers.size());
            IModelCacheHelper modelCache = _serviceParam.getModelCacheHelper();
            for (String dimNumber : dimNumbers) {
                Dimension dimension = modelCache.getDimension(dimNumber);
                if (dimension==null){
                    throwError(ResManager.loadKDString("编码为%s的维度不存在", "DimMemberPermDelService_13", "epm-eb-mservice", dimNumber));
                } else {
                    dimensions.add(new MemberTree(dimension,_serviceParam.getBizModeId()));
                }
            }
            if (dimNumbers.size()!=1){
                List<PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(_serviceParam.getModelId(), _serviceParam.getBizModeId());
                Set<String> dimNumbersSet = new HashSet<>(dimNumbers);
                boolean matchGroup = false;
                for (PermDimGroup permDimGroup : permControlDimGroup) {
                    if (dimNumbersSet.size()==permDimGroup.getDimNums().size() && dimNumbersSet.containsAll(permDimGroup.getDimNums())){
                        matchGroup = true;
                        for (String dimNumber : dimNumbers) {
                            dimIndexList.add(permDimGroup.getDimNums().indexOf(dimNumber));
                        }
                        break;
                    }
                }
                if (!matchGroup){
                    throwError(ResManager.loadKDString("维度组合%s未设置组合控权。", "DimMemberPermDelService_15", "epm-eb-mservice", dimNumbers.toString()));
                }
            } else {
                List<Dimension> permControlDim = DimMembPermUtil.getPermControlDim(_serviceParam.getModelId());
                String dimNumber = dimNumbers.get(0);
                Optional<Dimension> any = permControlDim.stream().filter(dim -> dim.getDimNum().equals(dimNumber)).findAny();
                if(!any.isPresent()){
                    throwError(ResManager.loadKDString("编码为%s的维度不是控权维度", "DimMemberPermDelService_14", "epm-eb-mservice", dimNumber));
                }
                dimIndexList.add(0);
            }
            _serviceParam.setDimensionTrees(dimensions);
            _serviceParam.setDimIndexList(dimIndexList);
        }
    }

    @Override
    public Object getResultData() {
        Map<String,Object> data = new HashMap<>();
        // successCount is only logged; the returned data holds just the skipped rows.
        log.info("DimMemberPermDelService-successCount{}",successCount);
        data.put("noPermMembers",noPermMembers);
        return data;
    }

    @Override
    PermServiceParam getParamInstance() {
        return new PermDelServiceParam();
    }
}
