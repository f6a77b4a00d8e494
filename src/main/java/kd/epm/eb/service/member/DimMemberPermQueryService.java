/*
 * Returns the members a user holds a given kind of permission on, within one dimension and view.
 * parserParam reads the permission type, the business model unless the type is MANAGER, the
 * dimension, the view and the target user. executeService looks up the permitted member ids and
 * turns each into a map of number, name and parent number. These maps are kept in memberList for
 * getResultData.
 */
package kd.epm.eb.service.member;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.PermQueryServiceParam;
import kd.epm.eb.common.permission.pojo.PermServiceParam;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 维度成员权限查询 QueryService
 */
public class DimMemberPermQueryService extends MemberPermServiceBase {

    /**
     * Stays null when no permitted id set is returned, in which case getResultData returns null.
     */
    private List<Map<String, Object>> memberList;

    @Override
    public void executeService(PermServiceParam serviceParam) {
        PermQueryServiceParam _serviceParam = (PermQueryServiceParam) serviceParam;
        Long viewId = _serviceParam.getViewId();
        Long modelId = _serviceParam.getModelId();
        String dimNumber = _serviceParam.getDimension().getNumber();
        Long busModelId = _serviceParam.getBizModeId();
        Long userId = _serviceParam.getTargetUserId();
        DimMembPermType dimPermType = _serviceParam.getPermType();
        Set<Long> permMembIds = DimMembPermHelper.getPermMemberIds(userId, dimNumber, modelId, busModelId, viewId, dimPermType,true);
        IModelCacheHelper modelCache = _serviceParam.getModelCacheHelper();
        if (permMembIds!=null){
            memberList = new ArrayList<>(permMembIds.size());
            for (Long permMembId : permMembIds) {
                // Each permitted id is looked up in the model cache for the chosen view, and only
                // its number, name and parent number are copied out.
                Member member = modelCache.getMember(dimNumber, viewId, permMembId);
                Map<String,Object> memberSimple = new HashMap<>(16);
                memberSimple.put("number",member.getNumber());
                memberSimple.put("name",member.getName());
                memberSimple.put("parentNumber",member.getParentNumber());
                memberList.add(memberSimple);
            }
        }
    }

    @Override
    public Object getResultData() {
        return memberList;
    }
    @Override
    public PermServiceParam parserParam(Map<String, Object> request) {
        PermQueryServiceParam param = (PermQueryServiceParam) super.parserParam(request);
        param.setPermType(getPermType(request));
        if (param.getPermType()!=DimMembPermType.MANAGER){
            selBizModel(param,request);
        }
        IModelCacheHelper modelCache = param.getModelCacheHelper();
        Dimension dimension = selDimension(modelCache,request);
        param.setDimension(dimension);
        // The view is resolved after the business model because, when no view is given, it falls
        // back to the view bound to that model for the dimension.
        param.setViewId(getViewId(request,modelCache,dimension,param.getBizModeId()));
        param.setTargetUserId(getUserId(request));
        return param;
    }

    /**
     * An explicit viewNumber must exist for this model's dimension, otherwise an error is
     * reported. Without one, the view comes from the business model and the dimension number.
     */
    private Long getViewId(Map<String, Object> params, IModelCacheHelper modelCacheHelper, Dimension dimension, Long busModelId){
        String viewNumber = (String) params.get("viewNumber");
        Long viewId = null;
        if (viewNumber!=null){
            Map<String, Long> viewIdByNumber = DimensionViewServiceHelper.getInstance().getViewIdByNumber(modelCacheHelper.getModelobj().getId(), dimension.getId(), Collections.singletonList(viewNumber));
            viewId = viewIdByNumber.get(viewNumber);
            if (viewId==null){
                throwError(ResManager.loadKDString("编码为%s的视图不存在。", "DimMemberPermQueryService_1", "epm-eb-mservice", viewNumber));
            }
        }
        if (viewId==null){
            viewId = modelCacheHelper.getViewByBusModelAndDimNumber(busModelId, dimension.getNumber());
        }
        return viewId;
    }

    /**
     * Maps permType codes: missing or "1" to READ, "2" to WRITE, "3" to MANAGER and "4" to GIVE.
     * Any other value, for example "7", also falls back to READ instead of failing.
     */
    private DimMembPermType getPermType(Map<String, Object> params) {
        String permType = (String) params.get("permType");
        DimMembPermType dimMembPermType = null;
        if(permType==null || "1".equals(permType)){
            dimMembPermType = DimMembPermType.READ;
        } else if ("2".equals(permType)) {
            dimMembPermType = DimMembPermType.WRITE;
        }
        //管理员
        else if ("3".equals(permType)){
            dimMembPermType = DimMembPermType.MANAGER;
        }
        else if ("4".equals(permType)){
            dimMembPermType = DimMembPermType.GIVE;
        }
        else {
            dimMembPermType = DimMembPermType.READ;
        }
        return dimMembPermType;
    }

    /**
     * Without userNumber the current user is queried. An unknown number is reported through
     * throwError, using a message key shared with the delete service.
     */
    private Long getUserId(Map<String, Object> params) {
        String userNumber = (String) params.get("userNumber");
        Long userId = null;
        //不填查询当前用户
        if(userNumber==null){
            userId = UserUtils.getUserId();
        } else {
            UserInfo userInfo = UserUtils.getUserInfo(userNumber);
            if(userInfo == null) {
                throwError(ResManager.loadKDString("编码为%s的用户不存在", "DimMemberPermDelService_11", "epm-eb-mservice", userNumber));
            } else {
                userId = userInfo.getId();
            }
        }
        return userId;
    }

    @Override
    PermServiceParam getParamInstance() {
        return new PermQueryServiceParam();
    }
}
