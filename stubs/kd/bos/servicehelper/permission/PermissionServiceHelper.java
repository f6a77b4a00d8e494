// Stand-in for the platform's permission service: checks users' granted permission items, given to them or to a role they hold, from the permission tables, and caches the answers.
package kd.bos.servicehelper.permission;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PermissionServiceHelper {
    private static final Map<String, Integer> CACHE = new ConcurrentHashMap<>();

    /**
     * 1 when the user holds the permission item on the entity of the app within the data scope (dimension
     * entity and id, e.g. a model of epm_model), itself or through a role given to it in that scope, else 0.
     */
    public static int checkPermission(Long userId, String dimEntity, Long dimId, String appId, String entityNumber,
                                      String permItem) {
        Object[] params = {userId, dimEntity, dimId, appId, entityNumber, permItem};
        return CACHE.computeIfAbsent(DB.getUrl() + Arrays.toString(params), key -> {
            String sql = "select fentryid from t_perm_userpermdetail where fuserid = ? and fdimtype = ? and fdimid = ?"
                    + " and fbizappid = ? and fentitytypeid = ? and fpermitemid = ?"
                    + " union all select r.fentryid from t_perm_rolepermdetial r join t_perm_userrole u on u.froleid = r.froleid"
                    + " where u.fuserid = ? and u.fdimtype = ? and u.fdimid = ? and r.fbizappid = ? and r.fentitytypeid = ?"
                    + " and r.fpermitemid = ?";
            Object[] both = Arrays.copyOf(params, 12);
            System.arraycopy(params, 0, both, 6, 6);
            try (DataSet rows = DB.queryDataSet("checkPermission", DBRoute.of("sys"), sql, both)) {
                return rows.hasNext() ? 1 : 0;
            }
        });
    }

    /** Forgets the cached answers, after grants changed. */
    public static void clearAllCache() {
        CACHE.clear();
    }
}
