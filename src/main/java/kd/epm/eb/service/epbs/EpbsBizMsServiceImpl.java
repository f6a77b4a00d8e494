/*
 * Serves the budget application's side of a shared EPBS microservice contract. It works out which
 * models a user may reach for a form and permission item, looks up dimensions, members and
 * datasets, clears model data and forwards data-integration tasks. The lookup and cleanup methods
 * catch every Throwable and turn it into a failed EpbsOperationResult through
 * EbEpbsUtils.getErrorResult, so callers check the success flag instead of catching exceptions.
 * The member and dimension-number lookups each build a fresh DIEbSpiServiceImpl per call, so calls
 * share no state beyond the logger.
 */
package kd.epm.eb.service.epbs;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.dataclean.DataCleanResult;
import kd.epm.eb.business.dataclean.IntegrationDataClear;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.base.EpmLogUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.epbs.business.di.spi.IDISpiService;
import kd.epm.epbs.business.mservice.EpbsBizCommonMsService;
import kd.epm.epbs.business.mservice.EpbsBizCommonMsServiceImpl;
import kd.epm.epbs.business.mservice.bean.CleanDataContext;
import kd.epm.epbs.business.openapi.DimQueryParamApi;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class EpbsBizMsServiceImpl extends EpbsBizCommonMsServiceImpl implements EpbsBizCommonMsService {


    private Log log = LogFactory.getLog(EpbsBizMsServiceImpl.class);


    /**
     * 查询 context.getData() 中的用户对 entityNum、permItemId 有权限的 modelId
     */
    @Override
    public Set<Long> queryModelPerm(EpbsContext context) {
        // Returns null rather than an empty set when there is no payload, so callers must
        // null-check; the payload is expected to be a map holding a Long userId and String
        // entityNum and permItemId, and a wrong type fails with a ClassCastException that is not
        // caught here.
        if (null == context.getData()) return null;
        Map<String, Object> params = (Map<String, Object>) context.getData();
        Long userId = (Long) params.get("userId");
        String entityNum = (String) params.get("entityNum");
        String permItemId = (String) params.get("permItemId");

        // The application is taken from the app that owns the form named by entityNum, so the
        // permission lookups below are scoped to that app.
        ApplicationTypeEnum application = ApplicationTypeEnum.getEnumByNumber(FormMetadataCache.getFormAppId(entityNum));
        Set<Long> modelIds = getModelIdsWithPermItem(userId, entityNum, application, permItemId);
        return modelIds;
    }

    /**
     * 模型角色
     * 实体授权
     * 财务云集成 管理范围
     */
    private Set<Long> getModelIdsWithPermItem(Long userId, String entityType, ApplicationTypeEnum application, String permItemId) {
        // A linked hash set merges the three sources without duplicates and keeps first-seen
        // order, e.g. effective {1,2}, managed {2,3}, role {4} gives [1,2,3,4].
        Set<Long> ids = Sets.newLinkedHashSet();

        // Models where the user's granted permission item is effective for this entity type and
        // application.
        Set<Long> effectives = FunPermissionHelper.getEffectiveByPermItemModel(userId, entityType, application, permItemId);

        //模型管理员
        Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser(null, userId);

        //全局-角色无模型管理权限
        Set<Long> perRoleIds = FunPermissionHelper.getRoleModel(userId, "epm_model", application, entityType, permItemId);

        //合并去重
        ids.addAll(effectives);
        ids.addAll(manageModelIds);
        ids.addAll(perRoleIds);

        return ids;
    }


    /**
     * Delegates to the integration SPI and wraps the map of dimension data keyed by Long in a
     * successful result with no message.
     */
    public EpbsOperationResult<Map<Long, Map<String, Object>>> getAllDimenNumberByModel(Long modelId, Long datasetId) {
        try {
            IDISpiService diSpiService = new DIEbSpiServiceImpl();
            Map<Long, Map<String, Object>> data = diSpiService.getAllDimenNumberByModel(modelId, datasetId);
            return new EpbsOperationResult(true, null, data);
        } catch (Throwable throwable) {
            return EbEpbsUtils.getErrorResult("getAllDimenNumberByModel", throwable);
        }
    }

    public <T> EpbsOperationResult<T> publishDIMessage(String mqMap) {

        return new EpbsOperationResult<>();
    }

    public void submitDITask(Map<String, Object> params) {
        // Forwards the params map as the single argument of submitDITask on EtlTaskMsService in
        // the epdm app; nothing is caught here, so any dispatch failure reaches the caller.
        DispatchServiceHelper.invokeBizService("epm", "epdm", "EtlTaskMsService", "submitDITask", new Object[]{params});
    }


    public EpbsOperationResult<Map<String, Object>> findMemberByNumber(Long modelId, Long datasetId, String dimensionNumberString,
                                                                         String memberNumberString) {
        try {
            IDISpiService diSpiService = new DIEbSpiServiceImpl();
            Map<String, Object> data = diSpiService.findMemberByNumber(modelId, datasetId, dimensionNumberString, memberNumberString);
            // A null from the SPI means no member matched; it is reported as a failure carrying an
            // empty map, so callers never get null data.
            if (data == null) {
                return new EpbsOperationResult(false, null, Collections.emptyMap());
            }
            return new EpbsOperationResult(true, null, data);
        } catch (Throwable throwable) {
            return EbEpbsUtils.getErrorResult("findMemberByNumber", throwable);
        }
    }

    /**
     * Checks run in order (context present, both numbers non-blank, model found, dataset found
     * inside that model); the first failing check throws and the catch below turns it into an
     * error result, so no dimension lookup happens.
     */
    public EpbsOperationResult<List<Map<String, Object>>> queryDims(DimQueryParamApi context) {
        try {
            //context判空
            EbEpbsUtils.checkNull(context);
            //modelShowNumber判空
            EbEpbsUtils.checkBlank(context.getModelShowNumber());
            //bizModelNumber判空
            EbEpbsUtils.checkBlank(context.getBizModelNumber());
            //modelNumber是否存在
            Long modelIdLong = EbEpbsUtils.getModelIdLong(context.getModelShowNumber());

            //bizModelNumber是否存在
            Long dataSetLong = EbEpbsUtils.getDataSetLong(modelIdLong, context.getBizModelNumber());
            //查询维度
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
            // Dimensions are read from the per-model cache for the resolved dataset rather than
            // queried from the database.
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetLong);


            List<Map<String, Object>> dimensionMaps = dimensionList.stream().map(item -> {
                // Each dimension becomes a five-key map (id, number, name, membermodel,
                // shortnumber), hence the expected size of 5.
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(5);
                map.put("id", item.getId());
                map.put("number", item.getNumber());
                map.put("name", item.getName());
                map.put("membermodel", item.getMemberModel());
                map.put("shortnumber", item.getShortNumber());
                return map;
            }).collect(Collectors.toList());
            return new EpbsOperationResult(true, null, dimensionMaps);
        } catch (Throwable throwable) {
            return EbEpbsUtils.getErrorResult("queryDims", throwable);
        }
    }

    public <T> EpbsOperationResult<T> clearModelData(CleanDataContext context) {
        final List<String> logStringList = new ArrayList<>(2);
        try {
            final DataCleanResult dataCleanResult = IntegrationDataClear.execute(context.getDimMemScopes(), context.getModelId(), context.getBizModelId());
            EpbsOperationResult result = new EpbsOperationResult(true, null, null);
            // The call itself is treated as successful unless the clean result reports failure, in
            // which case its error message becomes the result message.
            if(!dataCleanResult.isSuss()){
                result.setSuccess(false);
                result.setMsg(dataCleanResult.getErrorMessage());
            }
            return result;
        } catch (Throwable throwable) {
            return EbEpbsUtils.getErrorResult("clearModelData", throwable);
        }finally {
            // Runs on the success, failure and exception paths alike, after the return value has
            // been chosen.
            EpmLogUtils.logLongStringCollection(EbEpbsUtils.LOG_PREFIX + "clearModelData", logStringList);
        }
    }

    public EpbsOperationResult<Map<String, Object>> getDataSetInfoById(Long dataSetId) {
        try {
        //dataSetId判空
           EbEpbsUtils.checkNull(dataSetId);

            // Only number and name are loaded, read through the cache, for the single dataset with
            // this id.
            DynamicObject datasetDynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_dataset", "number,name", new QFilter("id", "=", dataSetId).toArray());
            // An unknown id yields a failed result with null data instead of an exception.
            if (datasetDynamicObject == null) {
                return new EpbsOperationResult(false, null, null);
            }
            Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(2);
            resultMap.put("number", datasetDynamicObject.getString("number"));
            resultMap.put("name", datasetDynamicObject.getString("name"));
            return new EpbsOperationResult(true, null, resultMap);
        } catch (Throwable throwable) {
            return EbEpbsUtils.getErrorResult("getDataSetInfoById", throwable);
        }
    }
}
