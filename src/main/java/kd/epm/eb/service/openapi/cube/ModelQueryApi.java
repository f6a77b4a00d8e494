/*
 * Implements a bill web API plugin that looks up a model by its shownumber and, when asked, one of
 * its data sets. On success it returns a one-element list holding a map of number and name fields.
 * Problems are reported through the ApiResult message rather than thrown: a bad parameter, a
 * missing model or a missing data set each set a message, and any exception is caught, logged, and
 * its message copied into the result.
 */
package kd.epm.eb.service.openapi.cube;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.openapi.BcmQueryService;

/**
 * @title：体系查询列表接口
 * @description: 根据体系shownumber返回体系名称
 * 【必填】modelNumber 体系shownumber
 * 可以传额外参数，额外返回对应项目
 * 【选填】dataSetName 数据集名称（需与dataSetNumber一起传）
 * 【选填】dataSetNumber 数据集shownumber
 */
public class ModelQueryApi implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(ModelQueryApi.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = new ApiResult();
        try {
            Object model = params.get("modelNumber");
            Object dataSetNumber = params.get("dataSetNumber");
            Object dataSetName = params.get("dataSetName");
            log.info("modelNumber:" + model);
            // A missing or non-String modelNumber skips the lookup entirely, so the result carries
            // only a message and no data.
            if (model instanceof String) {
                List<Map<String, String>> data = new ArrayList<>(2);
                Map<String, String> retMap = new HashMap<>(4);
                DynamicObject queryModel = BcmQueryService.getInstance().queryModel((String) model);
                if (queryModel != null) {
                    retMap.put("modelNumber", queryModel.getString("shownumber"));
                    retMap.put("modelName", queryModel.getString("name"));
                    // The data set is looked up only when both its number and name are Strings;
                    // sending just one of them is ignored without a message.
                    if (dataSetNumber instanceof String && dataSetName instanceof String) {
                        DynamicObject dataSet = BcmQueryService.getInstance()
                                .queryDataSet((String) dataSetNumber, (String) dataSetName, queryModel.getLong("id"));
                        if (dataSet != null) {
                            retMap.put("dataSetNumber", dataSet.getString("number"));
                            retMap.put("dataSetName", dataSet.getString("name"));
                        } else {
                            // The model fields already in retMap are still returned below, so the
                            // caller gets data together with this message.
                            result.setMessage(ResManager.loadKDString("数据集不存在，请检查。", "ModelMemberQueryApi_1", "epm-eb-mservice"));
                        }
                    }
                    data.add(retMap);
                    result.setData(data);
                } else {
                    result.setMessage(ResManager.loadKDString("体系不存在，请检查。", "ModelMemberQueryApi_0", "epm-eb-mservice"));
                }
            } else {
                result.setMessage(ResManager.loadKDString("体系编码传参不正确，请检查。", "ModelQueryApi_1", "epm-eb-mservice"));
            }
        } catch (Exception e) {
            log.error("ModelQueryApi:error", e);
            // Only the exception message reaches the caller; the stack trace goes to the log.
            result.setMessage(e.getMessage());
        }
        return result;
    }
}
