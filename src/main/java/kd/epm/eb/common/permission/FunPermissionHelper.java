package kd.epm.eb.common.permission;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * Function permissions of users on models: the permission items granted on a form of an app, with a model
 * (epm_model) as the data scope, from the platform's user permission rows.
 */
public class FunPermissionHelper {
    private static final String MODEL = "epm_model";

    /** 1 when the user holds the item on the form within the model, 0 when not. */
    public static int checkItemPermission(Long userId, Long modelId, String appId, String entityNumber, String permItemId) {
        return PermissionServiceHelper.checkPermission(userId, MODEL, modelId, appId, entityNumber, permItemId);
    }

    /** The models on which the user holds any item of the form in the app. */
    public static Set<Long> getEffectiveByPermModel(Long userId, String permEntityNumber, ApplicationTypeEnum appType) {
        return getModels(userId, MODEL, appType, permEntityNumber, null, null);
    }

    /** The models on which the user was granted the item of the form directly. */
    public static Set<Long> getEffectiveByPermItemModel(Long userId, String entityNum, ApplicationTypeEnum app, String permItemId) {
        return getModels(userId, MODEL, app, entityNum, permItemId, false);
    }

    /** The data scopes (of dimEntity) on which the user holds the item of the form through a role. */
    public static Set<Long> getRoleModel(Long userId, String dimEntity, ApplicationTypeEnum app, String entityType,
                                         String permItemId) {
        return getModels(userId, dimEntity, app, entityType, permItemId, true);
    }

    private static Set<Long> getModels(Long userId, String dimEntity, ApplicationTypeEnum app, String entityNumber,
                                       String permItemId, Boolean byRole) {
        Set<Long> ids = new LinkedHashSet<>();
        AppInfo appInfo = AppMetadataCache.getAppInfo(app.getAppnum());
        if (appInfo == null) {
            return ids;
        }
        SqlBuilder sql = new SqlBuilder().append("select distinct fdimid from t_perm_userpermdetail where fuserid = ?"
                + " and fdimtype = ? and fbizappid = ? and fentitytypeid = ?", userId, dimEntity, appInfo.getAppId(), entityNumber);
        if (permItemId != null) {
            sql.append(" and fpermitemid = ?", permItemId);
        }
        if (byRole != null) {
            sql.append(byRole ? " and fbizroleid <> 0" : " and fbizroleid = 0");
        }
        if (!Boolean.FALSE.equals(byRole)) {
            // and the scopes where the user was given a role (t_perm_userrole) that holds the item
            sql.append(" union select u.fdimid from t_perm_userrole u join t_perm_rolepermdetial r on r.froleid = u.froleid"
                    + " where u.fuserid = ? and u.fdimtype = ? and r.fbizappid = ? and r.fentitytypeid = ?", userId, dimEntity,
                    appInfo.getAppId(), entityNumber);
            if (permItemId != null) {
                sql.append(" and r.fpermitemid = ?", permItemId);
            }
        }
        try (DataSet rows = DB.queryDataSet("getPermModels", DBRoute.of("sys"), sql)) {
            for (Row row : rows) {
                ids.add(row.getLong("fdimid"));
            }
        }
        return ids;
    }
}
