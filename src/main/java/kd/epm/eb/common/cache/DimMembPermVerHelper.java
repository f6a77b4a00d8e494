package kd.epm.eb.common.cache;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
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

    /** The version, 0 before any change. */
    static long getVer(Long modelId, Long userId, String dimShortNums, Long bizModelId) {
        try (DataSet rows = DB.queryDataSet("getMembPermVer", MembPermRecordUtil.ROUTE, "select fversion from t_eb_membpermver"
                        + " where fmodelid = ? and fuid = ? and fdimnums = ? and fbizctrlrangeid = ?",
                new Object[]{modelId, userId, dimShortNums, bizModelId == null ? 0L : bizModelId})) {
            return rows.hasNext() ? rows.next().getLong("fversion") : 0L;
        }
    }
}
