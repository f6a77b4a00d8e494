/*
 * Loads the member permission detail records that a set of target users hold on one dimension.
 * parserParam resolves the model, permission group, dimension, business model (skipped for the
 * manager group), a give-permission checker for the current user and the target user map.
 * executeService then reads the main records that match those filters and maps each main record id
 * to a user number. It then reads the detail records for those ids through a handler. The result
 * map stays null when no main record matches, and getResultData returns whatever executeService
 * stored.
 */
package kd.epm.eb.service.member;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.permission.DetailPermSqlBuilder;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MainRecordSqlBuilder;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.pojo.MemberPermDetailRecord;
import kd.epm.eb.common.permission.pojo.PermRecordQueryServiceParam;
import kd.epm.eb.common.permission.pojo.PermServiceParam;
import kd.epm.eb.common.permission.policyUtils.MainRecord4MapHandler;
import kd.epm.eb.common.permission.policyUtils.SimpleDetailRecordHandler;
import kd.epm.eb.common.utils.UserUtils;

public class DimMemberPermRecordQueryService extends MemberPermServiceBase {

    /**
     * Keyed result from the detail handler; it is assigned only when main records were found, so
     * otherwise getResultData returns null.
     */
    private Map<String,List<MemberPermDetailRecord>> permRecordList;


    @Override
    public void executeService(PermServiceParam serviceParam) {
        PermRecordQueryServiceParam _serviceParam = (PermRecordQueryServiceParam) serviceParam;

        String dimNumber = _serviceParam.getDimension().getNumber();
        IModelCacheHelper modelCacheHelper = _serviceParam.getModelCacheHelper();

        // Only this one dimension is passed, and it is turned into the short-number string form
        // that the main record dimension filter takes.
        String dimShortNumsStr = DimMembPermUtil.getDimShortNumsStr(modelCacheHelper, Collections.singletonList(dimNumber),false);

        // 查询主记录表
        MainRecordSqlBuilder sqlBuilder = new MainRecordSqlBuilder();
        sqlBuilder.setDimNumFilter(dimShortNumsStr);
        sqlBuilder.setPermGroupFilter(_serviceParam.getPermGroup());
        sqlBuilder.setModelFilter(modelCacheHelper.getModelobj().getId());
        sqlBuilder.setBCRFilter(_serviceParam.getBizModeId());
        // Filters by the resolved target user ids, which is the current user alone when the
        // request named no users.
        sqlBuilder.setUsersFilter(_serviceParam.getTargetUserMap().keySet());

        // Handler that collects main record id to the value of the "fuid" column, read below as
        // main id to user id.
        MainRecord4MapHandler<Long> mainRecord4MapHandler = new MainRecord4MapHandler<>("fuid");
        MembPermRecordUtil.readPermRecord(sqlBuilder,mainRecord4MapHandler);
        Map<Long, Long> mainIdUserMap = mainRecord4MapHandler.getResult();

        // Without main records the detail query and the property cache lookup are skipped
        // entirely.
        if(!mainIdUserMap.isEmpty()){
            DetailPermSqlBuilder detailPermSqlBuilder = new DetailPermSqlBuilder();
            detailPermSqlBuilder.setMainIdsFilter(mainIdUserMap.keySet());
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCacheHelper.getModelobj().getId());

            Map<Long, String> targetUserMap = _serviceParam.getTargetUserMap();
            // Main ids whose user id has no entry in targetUserMap are left out, so their details
            // get no user number.
            Map<Long, String> mainIdUserNumMap = new HashMap<>(targetUserMap.size());
            mainIdUserMap.forEach((mainId, userId) -> {
                String userNumber = targetUserMap.get(userId);
                if (userNumber != null) {
                    mainIdUserNumMap.put(mainId, userNumber);
                }
            });

            // The last flag is true only for the MANAGER group; the checker is the one built for
            // the current user in initPermChecker.
            SimpleDetailRecordHandler detailRecordHandler = new SimpleDetailRecordHandler(mainIdUserNumMap, modelCacheHelper,
                    memberPropCache, dimNumber, _serviceParam.getGivePermsChecker(), _serviceParam.getPermGroup() == PermGroupEnum.MANAGER);

            MembPermRecordUtil.readPermRecord(detailPermSqlBuilder,detailRecordHandler);
            permRecordList = detailRecordHandler.getResult();
        }
    }




    @Override
    public Object getResultData() {
        return permRecordList;
    }

    @Override
    public PermServiceParam parserParam(Map<String, Object> request) {
        PermRecordQueryServiceParam param = (PermRecordQueryServiceParam) super.parserParam(request);
        param.setPermGroup(selPermTypeGroup(request));
        param.setDimension(selDimension(param.getModelCacheHelper(), request));

        if(param.getPermGroup()!=PermGroupEnum.MANAGER){
            selBizModel(param,request);
        }
        // initPermChecker reads the dimension, business model id and permission group, so it must
        // run after the three calls above.
        initPermChecker(param);
        selUserMap(param,request);
        return param;
    }


    /**
     * Builds user id to user number; a number repeated in the request resolves to the same id and
     * just overwrites its entry.
     */
    private void selUserMap(PermRecordQueryServiceParam param,Map<String, Object> request){
        Map<Long, String> userInfoMap = new HashMap<>(16);
        selTargetUsers(request, (userInfo) -> {
            userInfoMap.put(userInfo.getId(), userInfo.getNumber());
        });
        param.setTargetUserMap(userInfoMap);
    }

    // 查询当前用户是否具有授权的权限,若有则保存,用于记录中,（主管理员可查看所有权限）
    public void initPermChecker(PermRecordQueryServiceParam _serviceParam){

        Long modelId = _serviceParam.getModelId();
        List<String> dimNumbers = Collections.singletonList(_serviceParam.getDimension().getNumber());

        Long bizModelId = _serviceParam.getBizModeId();
        // Checker for the current user's GIVE permissions on this single dimension under the model
        // and business model resolved earlier.
        DimMemberPermChecker dimMemberPermChecker = DimMembPermHelper.getPermChecker(modelId, bizModelId, dimNumbers,
                true,
                UserUtils.getUserId(),
                DimMembPermType.GIVE);

        _serviceParam.setGivePermsChecker(dimMemberPermChecker);

        // Asking for manager records requires the current user to hold all give permissions;
        // otherwise the KDBizException ends parsing and execute reports a failed result.
        if(_serviceParam.getPermGroup()==PermGroupEnum.MANAGER && !dimMemberPermChecker.hasAllPerm()){
            throwError(ResManager.loadKDString("当前用户非体系管理员，不可查询管理权记录。", "DimMemberPermDelService_16", "epm-eb-mservice"));
        }
    }


    @Override
    PermServiceParam getParamInstance() {
        // parserParam casts the base result to PermRecordQueryServiceParam, so this must return
        // that type.
        return new PermRecordQueryServiceParam();
    }
}
