package kd.epm.eb.service.openapi.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.dimension.action.MemberNameUpAction;
import kd.epm.eb.service.openapi.ApiConstant;
import kd.epm.eb.service.openapi.ApiObject;

/**
 * The base of the open-API implementations: reads a request into an ApiObject, and logs the request's steps once
 * it is over.
 */
public abstract class AbstractImpl {
    protected static final Log log = LogFactory.getLog(AbstractImpl.class);
    private final LogStats stats;

    /** The kind of request: a query also reads the cube's dimensions and the member filters. */
    public enum Type {
        QUERY, UPDATE
    }

    protected AbstractImpl(LogStats stats) {
        this.stats = stats;
    }

    protected LogStats getStats() {
        return stats;
    }

    /**
     * Checks that each compulsory key has a value and resolves the model (by show number), the datasets, the
     * dimension and, for a query, the cube's dimensions and the filters (dimension number to member numbers) of
     * shrekQueryData, with maxSize as the row limit. With strict, a number that names nothing is an error; without,
     * what it should name stays null.
     */
    protected ApiObject verify(Map<String, Object> params, String[] compelKeys, Type type, boolean strict) {
        stats.addInfo("begin-verify-" + type);
        for (String key : compelKeys) {
            Object value = params.get(key);
            if (value == null || value instanceof String && ((String) value).trim().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("参数“%s”为空。", "AbstractImpl_0", "epm-eb-mservice", key));
            }
        }
        ApiObject api = new ApiObject();
        api.modelNumber = (String) params.get(ApiConstant.MODEL_Number);
        api.model = QueryServiceHelper.queryOne("epm_model", "id,number,name,shownumber,reporttype",
                new QFilter("shownumber", "=", api.modelNumber).toArray());
        if (api.model == null) {
            fail(strict, ResManager.loadKDString("体系“%s”不存在。", "AbstractImpl_1", "epm-eb-mservice", api.modelNumber));
            return api;
        }
        Long modelId = api.model.getLong("id");
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        for (DynamicObject dataset : QueryServiceHelper.query("eb_dataset", "id,number,name",
                new QFilter("model", "=", modelId).toArray())) {
            api.datasetMap.put(dataset.getString("number"), dataset);
            api.datasetIdMap.put(dataset.getLong("id"), dataset);
        }
        api.datasetNumber = (String) params.get(ApiConstant.DATASET_NUMBER);
        // an EB model has no datasets: it is itself the cube
        if (api.datasetNumber != null && !api.hasEbModel() && !api.datasetMap.containsKey(api.datasetNumber)) {
            fail(strict, ResManager.loadKDString("数据集“%s”不存在。", "AbstractImpl_2", "epm-eb-mservice", api.datasetNumber));
        }
        api.dimNumber = (String) params.get(ApiConstant.DIMENSION_NUMBER);
        if (api.dimNumber != null) {
            api.dimension = QueryServiceHelper.queryOne("epm_dimension", "id,number,name,membermodel,membertable",
                    new QFilter("model", "=", modelId).and("number", "=", api.dimNumber).toArray());
            api.cacheDim = cache.getDimension(api.dimNumber);
            if (api.dimension == null) {
                fail(strict, ResManager.loadKDString("维度“%s”不存在。", "AbstractImpl_3", "epm-eb-mservice", api.dimNumber));
            }
        }
        if (type == Type.QUERY && params.get(ApiConstant.SHREK_QUERY_DATA) != null) {
            readQuery(api, params, cache, strict);
        }
        stats.addInfo("end-verify");
        return api;
    }

    private void readQuery(ApiObject api, Map<String, Object> params, IModelCacheHelper cache, boolean strict) {
        DynamicObject dataset = api.datasetMap.get(api.datasetNumber);
        List<Dimension> dims = api.hasEbModel() ? cache.getDimensionList()
                : dataset == null ? null : cache.getDimensionList(dataset.getLong("id"));
        if (dims == null) {
            return;
        }
        api.dimensions = dims.stream().map(BaseCache::getNumber).toArray(String[]::new);
        Object data = params.get(ApiConstant.SHREK_QUERY_DATA);
        Map<String, Object> query = data instanceof Map ? (Map<String, Object>) data : JSON.parseObject(data.toString());
        api.filters = new LinkedHashMap<>();
        for (Map.Entry<String, Object> filter : query.entrySet()) {
            if (!dims.contains(cache.getDimension(filter.getKey()))) {
                fail(strict, ResManager.loadKDString("维度“%s”不在数据集中。", "AbstractImpl_4", "epm-eb-mservice", filter.getKey()));
                continue;
            }
            Object members = filter.getValue();
            Set<String> numbers = members instanceof Collection ? ((Collection<?>) members).stream()
                    .map(String::valueOf).collect(Collectors.toCollection(LinkedHashSet::new))
                    : new LinkedHashSet<>(Collections.singleton(String.valueOf(members)));
            api.filters.put(filter.getKey(), numbers);
        }
        Object size = params.get(ApiConstant.SHREK_DATA_SIZE);
        if (size != null && Integer.parseInt(size.toString()) > 0) {
            api.queryDataSize = Math.min(Integer.parseInt(size.toString()), ApiConstant.MAX_SIZE);
        }
    }

    private static void fail(boolean strict, String message) {
        if (strict) {
            throw new KDBizException(message);
        }
    }

    /**
     * Runs a form action of a dimension without its form; with checkPerm the user must hold the action's permission
     * item on the dimension management form within the model.
     */
    protected void executeAction(MemberNameUpAction action, boolean checkPerm) {
        if (checkPerm) {
            AppInfo app = AppMetadataCache.getAppInfo(action.getView().getFormShowParameter().getAppId());
            if (FunPermissionHelper.checkItemPermission(UserUtils.getUserId(), action.getDimInfo().getModel(), app.getAppId(),
                    "epm_dimensionmanager", action.getPermKey()) == 0) {
                throw new KDBizException(ResManager.loadKDString("当前用户没有操作的权限。", "AbstractImpl_5", "epm-eb-mservice"));
            }
        }
        action.doAction();
    }

    /** Ends the request: logs its steps once and lets go of the model caches it took. */
    protected void destory() {
        log.info(stats.toString());
        ModelCacheContext.remove();
    }
}
