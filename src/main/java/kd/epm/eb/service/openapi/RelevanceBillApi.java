/*
 * For a list of related bill ids, looks up the business number and entity number stored in a
 * control-record table. The JSON under "data" carries relBillId (a list), isModelByEB (a Boolean,
 * default true) and bussinessModelId (a String or Long). EB models read t_eb_bgcontrolrecord;
 * otherwise the table name is t_eb_cr followed by the business model id. The ids are bound as
 * query parameters. The result maps each fbizid to "fbiznumber#fentitynumber".
 */
package kd.epm.eb.service.openapi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 关联单据的业务编码查询
 */
public class RelevanceBillApi implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(RelevanceBillApi.class);
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = null;
        try {
            String param = (String) params.get("data");
            // Missing or blank input returns a null result rather than a failure.
            if (param == null || StringUtils.isBlank(param)) {
                return result;
            }
            Map<String, Object> valueMap = SerializationUtils.fromJsonString(param, Map.class);
            if(valueMap == null || valueMap.size() == 0){
                return ApiResult.fail(ResManager.loadKDString("数据为空，请检查。", "BgControlRecordApi_2",
                        "epm-eb-mservice"));
            }
            List<String> refbizId = null;
            Object relBillId = valueMap.get("relBillId");
            // Any value that is not a List leaves refbizId null and leads to the empty-id failure
            // below. The elements are cast without checking.
            if(relBillId instanceof List){
                refbizId = (List<String>)relBillId;
            }
            if(refbizId == null || refbizId.size() == 0){
                return ApiResult.fail(ResManager.loadKDString("关联单据Id为空，请检查。", "BgControlRecordApi_3",
                        "epm-eb-mservice"));
            }
            boolean isEb = true;
            Object model = valueMap.get("isModelByEB");
            // Non-Boolean values are ignored, so the EB table stays the default.
            if(model instanceof Boolean){
                isEb = (boolean)model;
            }
            String bussinessModelId = null;
            Object bussiness = valueMap.get("bussinessModelId");
            // Only String and Long are accepted; any other type, such as Integer, leaves the id
            // null.
            if(bussiness instanceof String){
                bussinessModelId = (String)bussiness;
            }else if(bussiness instanceof Long){
                bussinessModelId = String.valueOf((long)bussiness);
            }
            // With isEb true no business model id is needed; otherwise a missing id is rejected.
            if(isEb || bussinessModelId != null){
                String crTable;
                if(isEb){
                    crTable = "t_eb_bgcontrolrecord";
                }else{
                    // only numeric ids may become part of the table name
                    Long.parseLong(bussinessModelId);
                    // A non-numeric id makes parseLong throw NumberFormatException, which the
                    // catch turns into an exception result. An id of "123" gives the table
                    // t_eb_cr123.
                    crTable = "t_eb_cr" + bussinessModelId;
                }
                StringBuilder sql = getSqlAppend(refbizId,crTable);
                Map<String,String> recordMap = new HashMap<>(16);
                // The ids are passed as bind values in list order, matching the placeholders that
                // sqlAppend generates.
                try(DataSet ds = DB.queryDataSet("relevanceBill", BgBaseConstant.epm, sql.toString(), refbizId.toArray())) {
                    int count = 0;
                    for (Row row : ds) {
                        // count is incremented before the check, so up to 10000 rows are accepted
                        // and the 10001st row returns the failure.
                        if(++count > 10000){
                            recordMap.clear();
                            return ApiResult.fail(ResManager.loadKDString("数据超过10000条。",
                                            "SyncBudgetDataService_06", "epm-eb-business"));
                        }
                        String fbizid = row.getString("fbizid");
                        String fbiznumber = row.getString("fbiznumber");
                        String fentitynumber = row.getString("fentitynumber");
                        // computeIfAbsent keeps the first row seen for each fbizid and ignores
                        // later duplicates.
                        recordMap.computeIfAbsent(fbizid,k -> fbiznumber + "#" + fentitynumber);
                    }
                }
                // If no rows match, result stays null instead of being a success with an empty
                // map.
                if(recordMap.size() > 0){
                    result = ApiResult.success(recordMap);
                }
                return result;
            }else{
                return ApiResult.fail(ResManager.loadKDString("业务模型Id为空,请检查。", "BgControlRecordApi_4",
                        "epm-eb-mservice"));
            }
        } catch (Exception ex) {
            // The error is logged and also wrapped, so the caller sees it as an exception result.
            log.error(ex);
            result = ApiResult.ex(ex);
            return result;
        }
    }

    /**
     * For three ids and the EB table this builds "select frefbizid,fbizid,fentitynumber,fbiznumber
     * from t_eb_bgcontrolrecord where fbizid in (?,?,?)".
     */
    private StringBuilder getSqlAppend(List<String> refbizId, String crTable) {
        StringBuilder sql = new StringBuilder();
        sql.append("select frefbizid,fbizid,fentitynumber,fbiznumber");
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("fbizid"+" in ("); //NON-NLS-1
        sqlAppend(refbizId, sqlBuilder);
        sql.append(" from ").append(crTable);
        sql.append(" where ").append(sqlBuilder);
        log.info("ControlRecordUtils:sql:" + sql);
        return sql;
    }

    // one bind placeholder per id
    private void sqlAppend(List<String> refbizId, StringBuilder sqlBuilder) {
        // Needs at least one id, because the closing parenthesis is appended only with the last
        // placeholder. doCustomService rejects empty lists before calling this.
        for (int i = 0; i < refbizId.size(); i++) {
            sqlBuilder.append("?");
            if (i != refbizId.size() - 1) {
                sqlBuilder.append(",");
            } else {
                sqlBuilder.append(")");
            }
        }
    }

}
