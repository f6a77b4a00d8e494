/*
 * Base for member permission services. execute runs parserParam and then executeService, and turns
 * any exception into a failed ApiResult that carries the message. Data from getResultData is
 * attached only on success. Subclasses supply the parameter object and the work, and reuse the
 * helpers here to resolve the model, business model, dimension, permission group and target users
 * from the request map. Each helper reports bad input by throwing KDBizException through
 * throwError. The result is an instance field, so its state belongs to one instance.
 */
package kd.epm.eb.service.member;

import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.PermServiceParam;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

public abstract class MemberPermServiceBase {

    /**
     * Upper bound on user numbers per request; a larger collection is rejected before any user
     * lookup.
     */
    private static final int maxUserSize = 10000;

    protected static final Log log = LogFactory.getLog(MemberPermServiceBase.class);

    /**
     * Only the catch in execute marks it failed; otherwise its success flag is left as it was
     * created.
     */
    private ApiResult result = new ApiResult();

    public ApiResult execute(Map<String, Object> request) {
        try{
            PermServiceParam serviceParam = parserParam(request);
            executeService(serviceParam);
        }catch (Exception e){
            log.error("MemberPermService error", e);
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        // A failed result carries only the message and no data.
        if(result.getSuccess()){
            result.setData(getResultData());
        }
        return result;
    }

    abstract void executeService(PermServiceParam serviceParam);

    public Object getResultData(){
        return null;
    }


    public PermServiceParam parserParam(Map<String, Object> request){
        PermServiceParam paramInstance = getParamInstance();

        // Throws before any key is read.
        if(CollectionUtils.isEmpty(request)){
            throwError("param is empty");
        }

        String modelNumber = (String) request.get("modelNumber");
        if(StringUtils.isEmpty(modelNumber)){
            throwError(ResManager.loadKDString("传入的体系编码为空,请检查。", "MemberPermServiceImpl_1", "epm-eb-mservice"));
        }
        // The model is found by its show number; an unknown number gives null and stops here.
        Long modelId = ModelServiceHelper.getModelIdByShowNumber(modelNumber);
        if(modelId==null){
            throwError(ResManager.loadKDString("编码为%s的体系不存在,请检查。", "MemberPermServiceImpl_6", "epm-eb-mservice", modelNumber));
        }
        // Stored on the parameter because selBizModel and selDimension read the model from it, so
        // parserParam must run before them.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        paramInstance.setModelCacheHelper(modelCacheHelper);
        return paramInstance;
    }


    protected void selBizModel(PermServiceParam paramInstance, Map<String, Object> request){
        IModelCacheHelper modelCacheHelper = paramInstance.getModelCacheHelper();

        Model modelobj = modelCacheHelper.getModelobj();
        // Models where isBgmdModel is true need an explicit businessModelNumber; other new-EB
        // models use the business model with the fixed number "AunnalBudget"; all remaining models
        // leave bizModeId unset.
        if(paramInstance.isBgmdModel()){
            String businessModelNumber = (String) request.get("businessModelNumber");
            if(StringUtils.isEmpty(businessModelNumber)){
                throwError(ResManager.loadKDString("传入的业务模型编码为空,请检查。", "MemberPermServiceImpl_2", "epm-eb-mservice"));
            }
            Long bizModelId = CommonServiceHelper.getBusModelIdByNumber(modelobj.getId(),businessModelNumber);
            if(IDUtils.isEmptyLong(bizModelId)){
                throwError(ResManager.loadKDString("未查询到相应的业务模型，请检查。", "MemberPermServiceImpl_4", "epm-eb-mservice"));
            }
            paramInstance.setBizModeId(bizModelId);
        }else{
            if(modelobj.isModelByNewEB()){
                Long bizModelId = CommonServiceHelper.getBusModelIdByNumber(modelobj.getId(),"AunnalBudget");
                if(IDUtils.isEmptyLong(bizModelId)){
                    throwError(ResManager.loadKDString("未查询到相应的业务模型，请检查。", "MemberPermServiceImpl_4", "epm-eb-mservice"));
                }
                paramInstance.setBizModeId(bizModelId);
            }
        }
    }


    protected void selTargetUsers(Map<String, Object> request, Consumer<UserInfo> userConsumer ){
        // The unchecked cast fails with ClassCastException for a non-collection value, which
        // execute turns into a failed result.
        Collection<String> targetUserNumbers = (Collection<String>) request.get("userNumbers");
        selTargetUsers(targetUserNumbers,userConsumer);
    }

    // 获取待授权/删除用户信息
    protected void selTargetUsers(Collection<String> targetUserNumbers , Consumer<UserInfo> userConsumer ){
        if(CollectionUtils.isEmpty(targetUserNumbers)){
            // 不传入目标用户，目标用户即为当前用户
            UserInfo userInfo = UserUtils.getUserInfo(UserUtils.getUserId());
            if(userInfo==null){
                throwError(ResManager.loadKDString("获取当前用户信息失败。", "DimMemberPermDelService_17", "epm-eb-mservice"));
            }else{
                userConsumer.accept(userInfo);
            }
        }else{
            // For example, 10001 numbers are rejected and 10000 pass.
            if(targetUserNumbers.size()>maxUserSize){
                throwError(ResManager.loadKDString("目标用户数量超出最大限制,请检查。", "DimMemberPermDelService_10", "epm-eb-mservice"));
            }

            Map<String, UserInfo> userInfoBat = UserUtils.getUserInfoBat(targetUserNumbers);

            // Walks the requested numbers in order, so the first unknown number aborts after
            // earlier users were already handed to the consumer.
            for (String userNumber : targetUserNumbers) {
                UserInfo userInfo = userInfoBat.get(userNumber);
                if (userInfo == null) {
                    throwError(ResManager.loadKDString("编码为%s的用户不存在", "DimMemberPermDelService_11", "epm-eb-mservice", userNumber));
                }else{
                    userConsumer.accept(userInfo);
                }
            }
        }
    }


    protected Dimension selDimension(IModelCacheHelper modelCacheHelper, Map<String, Object> request){
        String dimNumber = (String)request.get("dimNumber");
        if(StringUtils.isEmpty(dimNumber)){
            throwError(ResManager.loadKDString("传入的维度编码为空,请检查。", "MemberPermServiceImpl_3", "epm-eb-mservice"));
        }
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        if(dimension==null){
            throwError(ResManager.loadKDString("未查询到相应的维度，请检查。", "MemberPermServiceImpl_5", "epm-eb-mservice"));
        }
        return dimension;
    }

    protected PermGroupEnum selPermTypeGroup(Map<String, Object> request){
        String permType = (String)request.get("permType");
        // The raw value, possibly null, is mapped by PermGroupEnum, which also decides the outcome
        // for a missing or unknown type.
        return PermGroupEnum.getPermGroupByValStr(permType);
    }

    abstract PermServiceParam getParamInstance();

    /**
     * All validation failures pass through here, so execute reports them as the result message.
     */
    protected void throwError(String errorMeg){
        throw new KDBizException(errorMeg);
    }

    public ApiResult getResult() {
        return result;
    }
}
