package kd.epm.eb.model.permission;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.UserUtils;

/**
 * The managers of models (t_eb_modelmanager).
 */
public class MemberPermHelper {
    private static final DBRoute ROUTE = DBRoute.of("epm");

    /** Whether the current user manages the model. */
    public static boolean isModelManager(Long modelId) {
        return isModelManager(modelId, UserUtils.getUserId());
    }

    public static boolean isModelManager(Long modelId, Long userId) {
        try (DataSet rows = DB.queryDataSet("isModelManager", ROUTE,
                "select fid from t_eb_modelmanager where fmodelid = ? and fuserid = ?", new Object[]{modelId, userId})) {
            return rows.hasNext();
        }
    }

    /** The models of the app that the user manages; those of every app for none or BGBD (the basic data app). */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum appType, long userId) {
        boolean allApps = appType == null || appType == ApplicationTypeEnum.BGBD;
        String sql = "select m.fmodelid from t_eb_modelmanager m join t_eb_model e on e.fid = m.fmodelid where m.fuserid = ?"
                + (allApps ? "" : " and e.freporttype = ?");
        Set<Long> ids = new LinkedHashSet<>();
        try (DataSet rows = DB.queryDataSet("getManagedModels", ROUTE, sql,
                allApps ? new Object[]{userId} : new Object[]{userId, appType.getIndex()})) {
            for (Row row : rows) {
                ids.add(row.getLong("fmodelid"));
            }
        }
        return ids;
    }
}
