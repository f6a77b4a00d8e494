package kd.epm.eb.common.cache;

import java.util.Collections;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.permission.MembPermRecordUtil;

/**
 * The version of a user's member permissions per model, dimension set and business model (t_eb_membpermver):
 * a change of the records bumps it, so that what was read before is read again.
 */
public class DimMembPermVerHelper {

    public static void updateVer(Long modelId, Set<Long> userIds, Set<String> dimShortNums, Set<Long> bizModelIds) {
        String sql = "merge into t_eb_membpermver (fmodelid, fuid, fdimnums, fbizctrlrangeid, fversion)"
                + " key (fmodelid, fuid, fdimnums, fbizctrlrangeid) select ?, ?, ?, ?, coalesce(max(fversion), 0) + 1"
                + " from t_eb_membpermver where fmodelid = ? and fuid = ? and fdimnums = ? and fbizctrlrangeid = ?";
        for (Long userId : userIds) {
            for (String dimNums : dimShortNums) {
                for (Long bizModelId : bizModelIds) {
                    Long biz = bizModelId == null ? 0L : bizModelId;
                    DB.execute(MembPermRecordUtil.ROUTE, sql, modelId, userId, dimNums, biz, modelId, userId, dimNums, biz);
                }
            }
        }
    }

    /**
     * Bumps the versions of the records of the users (of every user when userIds is null) whose dimension set holds
     * the dimension, after its members changed.
     */
    public static void updateVer4MembChanged(Set<Long> userIds, Long modelId, Long dimensionId, String caller) {
        String shortNumber = ModelCacheContext.getOrCreate(modelId).getDimension(dimensionId).getShortNumber();
        SqlBuilder sql = new SqlBuilder().append("select distinct fuid, fdimnums, fbizctrlrangeid from t_eb_membpermmain"
                + " where fmodelid = ? and concat(',', fdimnums, ',') like ?", modelId, "%," + shortNumber + ",%");
        if (userIds != null) {
            sql.appendIn(" and fuid", userIds.toArray());
        }
        try (DataSet rows = DB.queryDataSet(caller, MembPermRecordUtil.ROUTE, sql)) {
            for (Row row : rows) {
                updateVer(modelId, Collections.singleton(row.getLong("fuid")), Collections.singleton(row.getString("fdimnums")),
                        Collections.singleton(row.getLong("fbizctrlrangeid")));
            }
        }
    }

    /** The version, 0 before any change. */
    static long getVer(Long modelId, Long userId, String dimShortNums, Long bizModelId) {
        try (DataSet rows = DB.queryDataSet("getMembPermVer", MembPermRecordUtil.ROUTE, "select fversion from t_eb_membpermver"
                        + " where fmodelid = ? and fuid = ? and fdimnums = ? and fbizctrlrangeid = ?",
                new Object[]{modelId, userId, dimShortNums, bizModelId == null ? 0L : bizModelId})) {
            return rows.hasNext() ? rows.next().getLong("fversion") : 0L;
        }
    }
}
