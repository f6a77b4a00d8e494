// Stand-in for the platform's permission service: reads users' granted permission items from the permission table, no cache.
package kd.bos.servicehelper.permission;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PermissionServiceHelper {

    /**
     * 1 when the user holds the permission item on the entity of the app within the data scope (dimension
     * entity and id, e.g. a model of epm_model), else 0.
     */
    public static int checkPermission(Long userId, String dimEntity, Long dimId, String appId, String entityNumber,
                                      String permItem) {
        String sql = "select fentryid from t_perm_userpermdetail where fuserid = ? and fdimtype = ? and fdimid = ?"
                + " and fbizappid = ? and fentitytypeid = ? and fpermitemid = ?";
        try (DataSet rows = DB.queryDataSet("checkPermission", DBRoute.of("sys"), sql,
                new Object[]{userId, dimEntity, dimId, appId, entityNumber, permItem})) {
            return rows.hasNext() ? 1 : 0;
        }
    }
}
