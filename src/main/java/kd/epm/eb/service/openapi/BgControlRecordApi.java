/*
 * Web API handler that returns budget control records. It parses the JSON string under "data" into
 * a map and resolves the model cache and business model id from that map. ControlRecordUtils then
 * builds a SQL query from the same map, with pageNum and pageSize. The query runs on the epm
 * route, and each row is converted into a map added to the result list. SQL-building errors come
 * back through a StringBuilder and become a failure result; any exception becomes an exception
 * result.
 */
package kd.epm.eb.service.openapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.bgControlRecord.ControlRecordUtils;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;

/**
 * 预算控制记录查询
 */
public class BgControlRecordApi implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(BgControlRecordApi.class);
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = null;
        try {
            String param = (String) params.get("data");
            // A missing or blank "data" string fails early with a localized message.
            if (param == null || StringUtils.isBlank(param)) {
                result = ApiResult.fail(ResManager.loadKDString("查询失败,参数为空。", "BgControlRecordApi_1", "epm-eb-mservice"));
                return result;
            }
            // A "data" value that is not a String, or JSON that does not parse, throws here and is
            // turned into an exception result by the catch below.
            Map<String, Object> valueMap = SerializationUtils.fromJsonString(param, Map.class);
            //要查询的记录所在的模型缓存
            IModelCacheHelper modelCache = ControlRecordUtils.getModelCache(valueMap);
            if (modelCache == null) {
                result = ApiResult.fail(ResManager.loadKDString("查询体系为空,请检查。", "BgControlRecordApi_0", "epm-eb-mservice"));
                return result;
            }
            //业务模型Id，控制记录所在的表
            long businessModelId = ControlRecordUtils.getBusinessModelId(valueMap, modelCache);
            //sql构造错误信息
            StringBuilder message = new StringBuilder();
            //获取维度编码与维度名称的对应关系
            Map<String, String> byModel = DimensionServiceHelper.getUserDefineDimensionNumAndNameByModel(
                    modelCache.getModelobj().getId(), true);
            //获取查询语句
            SqlBuilder sql = ControlRecordUtils.getSqlAppend(valueMap, modelCache, byModel, message, businessModelId
                    , params.get("pageNum"), params.get("pageSize"));
            // The query runs only when the builder left message empty. Any text in it is the
            // builder's error report and is returned as the failure message.
            if (!StringUtils.isNotEmpty(message.toString())) {
                log.info("query-control-record-sql,%s", sql.toString());
                List<Map<String, Object>> recordList = new ArrayList<>(16);
                // try-with-resources closes the dataset even if converting a row throws.
                try(DataSet ds = DB.queryDataSet("queryControlRecord", BgBaseConstant.epm, sql)) {
                    // One map is shared across all rows of this call and is passed to each row
                    // conversion.
                    Map<Long, String> userNames = new HashMap<>(16);
                    for (Row row : ds) {
                        ControlRecordUtils.returnDataDimList(modelCache, businessModelId, byModel, recordList,
                                row, userNames);
                    }
                }

                result = ApiResult.success(recordList);
                return result;
            } else {
                return ApiResult.fail(message.toString());
            }
        } catch (Exception ex) {
            // Every exception, including class-cast and JSON errors, is wrapped instead of being
            // rethrown to the web layer.
            result = ApiResult.ex(ex);
            return result;
        }
    }
}
