/*
 * Queries budget control records for a model, optionally narrowed to a business model and a page,
 * and returns them as a JSON string. The model cache supplies the user-defined dimensions as a
 * number-to-name map. For models that are not EB models, getRefDim trims that map to the business
 * model's control dimensions. ControlRecordUtils builds the SQL from the filter values and those
 * dimensions. It writes any validation problem into the shared message, and the query then returns
 * that text instead of running. Each result row is converted into a map by ControlRecordUtils, and
 * the list is serialised to JSON. Exceptions are logged and returned as text rather than thrown.
 */
package kd.epm.eb.service.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.bgControlRecord.ControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.service.QueryControlRecordService;

public class QueryControlRecordImpl  implements QueryControlRecordService {
    private static final Log log = LogFactory.getLog(QueryControlRecordImpl.class);
    public String queryBgControlRecord(Map<String,Object> valueList, Long modelId,Long bussinessModeId ) {
        // Passes null page number and page size through to the SQL builder.
        return queryBgControlRecord( valueList,  modelId, bussinessModeId, null, null);
    }

    public String queryBgControlRecord(Map<String, Object> valueList, Long modelId, Long bussinessModeId, Integer pageNum, Integer pageSize) {
        // Filled by getUserDefineDimensionNumAndName with dimension id → value. getRefDim uses
        // those values as keys of byModel.
        Map<Long, String> dimIdNumberMap = new HashMap<>(16);
        //定义信息体
        StringBuilder message = new StringBuilder();
        try {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            if (modelCache == null) {
                message.append(ResManager.loadKDString("查询体系为空,请检查。","BgControlRecordApi_0","epm-eb-mservice"));
               return message.toString();
            }
            //获取自定义维度的维度和维度名称
            Map<String, String> byModel = DimensionServiceHelper.getUserDefineDimensionNumAndName(modelCache.getModelobj().getId(), true,dimIdNumberMap);
            //非eb体系 只保留业务模型的控制维度
            if (!modelCache.getModelobj().isModelByEB()) {
                getRefDim(byModel, modelId, dimIdNumberMap, bussinessModeId);
            }
            //获取sql
            SqlBuilder sql = ControlRecordUtils.getSqlAppend(valueList, modelCache, byModel,message,bussinessModeId,pageNum,pageSize);
            // A non-empty message means getSqlAppend rejected the input, so no query runs.
            if (StringUtils.isNotEmpty(message.toString())){
                return message.toString();
            }
            //sql输出
            log.info("query-control-record-sql,%s", sql.toString());
            //查询结果List
            List<Map<String, Object>> recordList = new ArrayList<>(16);
            //用户id与名称
            Map<Long,String> userNames = new HashMap<>(16);
            //数据迭代循环
            try (DataSet ds = DB.queryDataSet("queryControlRecord", BgBaseConstant.epm, sql)){
                for (Row row : ds) {
                    ControlRecordUtils.returnDataDimList(modelCache, bussinessModeId, byModel, recordList, row,userNames);
                }
            }
            return JSONUtils.toString(recordList);
        }catch (Exception ex){
            log.error("query-control-record-error", ex);
            // The exception text is appended after any message already built.
            return message.append(ex.getMessage()).toString();
        }
    }

    /**
     * Removes from byModel every dimension whose id is not a control dimension. Example: ids
     * {10→"D1", 11→"D2"} with control dimensions {10} removes key "D2".
     */
    private void getRefDim(Map<String, String> byModel,Long modelId,Map<Long, String> dimIdNumberMap,Long bussinessModeId) {
        Set<Long> ctrlDims = BgControlUtils.getControlDimension(BgControlUtils.queryControlDimension(modelId, bussinessModeId));
        for (Map.Entry<Long, String> mapEntry : dimIdNumberMap.entrySet()) {
            if (!ctrlDims.contains(mapEntry.getKey())){
                byModel.remove(dimIdNumberMap.get(mapEntry.getKey()));
            }
        }
    }
}
