/*
 * Clears integrated data by building one select command that filters each dimension on the given
 * members and all their descendants. It then deletes what that command matches from every cube of
 * the business model's datasets, or from the EB model's own cube. Input problems come back as an
 * unsuccessful result rather than an exception, and the count of deleted cells is only logged.
 */
package kd.epm.eb.business.dataclean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;

/**
 * Clears integrated data from the cubes of a business model.
 */
public class IntegrationDataClear {
    private static final Log log = LogFactory.getLog(IntegrationDataClear.class);

    /**
     * Deletes the cells within the scopes (dimension number to member numbers, each member with all below it) from
     * the cubes of the business model's datasets, or from an EB model's own cube.
     */
    public static DataCleanResult execute(Map<String, Set<String>> dimMemScopes, Long modelId, Long bizModelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // An unknown model, an empty scope map or an unknown member ends the call before any cube
        // is touched.
        if (modelCache == null) {
            return new DataCleanResult(false, ResManager.loadKDString("体系不存在：%s", "IntegrationDataClear_0", "epm-eb-business", modelId));
        }
        if (CollectionUtils.isEmpty(dimMemScopes)) {
            return new DataCleanResult(false, ResManager.loadKDString("未指定清除范围。", "IntegrationDataClear_1", "epm-eb-business"));
        }
        SelectCommandInfo command = new SelectCommandInfo();
        for (Map.Entry<String, Set<String>> scope : dimMemScopes.entrySet()) {
            Set<String> numbers = new LinkedHashSet<>();
            for (String number : scope.getValue()) {
                // A member found in any view counts. The first number that is not found stops the
                // whole clear, so nothing is deleted.
                Member member = modelCache.getMemberByAnyView(scope.getKey(), number);
                if (member == null) {
                    return new DataCleanResult(false, ResManager.loadKDString("%1$s维度下%2$s成员不存在", "IntegrationDataClear_2",
                            "epm-eb-business", scope.getKey(), number));
                }
                // A parent P with children C1 and C2 expands to P, C1 and C2. The linked set drops
                // numbers reached twice and keeps the first order.
                member.getRange(RangeEnum.INCLUDE_ALL_CHILDREN).forEach(m -> numbers.add(m.getNumber()));
            }
            command.addFilter(scope.getKey(), numbers.toArray(new String[0]));
        }
        Model model = modelCache.getModelobj();
        List<Dataset> cubes = new ArrayList<>();
        if (model.isModelByEB()) {
            // A null dataset selects the model's own cube, matching how the adjust services pass
            // null.
            cubes.add(null);
        } else {
            List<Long> ids = DatasetServiceHelper.getDataSetIdByBusModelIds(Collections.singleton(bizModelId));
            cubes.addAll(Dataset.of(DatasetServiceHelper.loadDatasets(ids.toArray(new Long[0]))));
        }
        // Only a non-EB model can be empty here, which happens when its business model has no
        // datasets.
        if (cubes.isEmpty()) {
            return new DataCleanResult(false, ResManager.loadKDString("业务模型不存在或没有数据集：%s", "IntegrationDataClear_3", "epm-eb-business", bizModelId));
        }
        int cleared = 0;
        for (Dataset dataset : cubes) {
            OlapConnection connection = ShrekOlapServiceHelper.getConnection(model, dataset);
            // Each connection is closed even when delete throws. A throw from one cube leaves the
            // cubes before it already cleared.
            try {
                cleared += connection.delete(command);
            } finally {
                connection.close();
            }
        }
        log.info("integration data clear of model {}, business model {}: {} cells of {}", modelId, bizModelId, cleared, dimMemScopes);
        return new DataCleanResult(true, null);
    }
}
