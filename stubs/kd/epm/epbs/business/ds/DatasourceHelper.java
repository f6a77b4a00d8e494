// Stand-in for the EPM basic services' data-source web API: lists, saves and deletes an app's data sources in its own table.
package kd.epm.epbs.business.ds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DatasourceHelper {

    private static final String ENTITY = "epbs_datasource";

    /**
     * The request names the app ("appnum"), the "action" (query, save, delete) and, to save or delete, the data
     * source's "number"; a save sets its "name", "type" and "url" when given. A query lists the app's data
     * sources, or the one of that number.
     */
    public static ApiResult doCustomService(Map<String, Object> params) {
        String appnum = (String) params.get("appnum");
        String action = (String) params.get("action");
        String number = (String) params.get("number");
        if (appnum == null || action == null) {
            return ApiResult.fail("appnum and action are required");
        }
        QFilter filter = new QFilter("appnum", "=", appnum);
        if (number != null) {
            filter.and("number", "=", number);
        }
        if ("query".equals(action)) {
            List<Map<String, Object>> rows = new ArrayList<>();
            QueryServiceHelper.query(ENTITY, "id,number,name,type,url", filter.toArray(), "number")
                    .forEach(row -> rows.add(row.getValues()));
            return ApiResult.success(rows);
        }
        if (number == null || !"save".equals(action) && !"delete".equals(action)) {
            return ApiResult.fail(number == null ? "number is required to " + action : "unknown action " + action);
        }
        if ("delete".equals(action)) {
            int deleted = DeleteServiceHelper.delete(ENTITY, filter.toArray());
            return deleted == 0 ? ApiResult.fail("no data source " + number + " in " + appnum) : ApiResult.success(deleted);
        }
        DynamicObject source = BusinessDataServiceHelper.loadSingle(ENTITY, "id", filter.toArray());
        if (source == null) {
            source = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            source.set("appnum", appnum);
            source.set("number", number);
        }
        for (String field : new String[]{"name", "type", "url"}) {
            if (params.containsKey(field)) {
                source.set(field, params.get(field));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{source});
        return ApiResult.success(source.getPkValue());
    }
}
