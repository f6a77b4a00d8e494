/*
 * Web API entry point that forwards a custom data-source request to DatasourceHelper after tagging
 * it with the EB application number, and turns any exception into an error result.
 */
package kd.epm.eb.service.openapi.datasource;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.epbs.business.ds.DatasourceHelper;

public class EPMDataSourceApi implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(EPMDataSourceApi.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // Null or empty params fail at once with a localized message, before any stats are
        // created.
        if(params == null || params.isEmpty()){
            return ApiResult.fail(ResManager.loadKDString("参数为空","CommonApi_0", "epm-eb-mservice"));
        }
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-EPMDataSourceApi.");
        ApiResult result;
        try{
            // 实现接口都这里填一次appnum
            params.put("appnum", ApplicationTypeEnum.EB.getAppnum());
            result = DatasourceHelper.doCustomService(params);
        } catch (Exception ex){
            log.error("epm-DataSourceApi-doCustomService-error:", ex);
            result = ApiResult.ex(ex);
        } finally {
            stats.addInfo("end-EPMDataSourceApi.");
            // The stats log is written on every path through try, including failures.
            log.info(stats.toString());
        }
         return result;
    }
}
