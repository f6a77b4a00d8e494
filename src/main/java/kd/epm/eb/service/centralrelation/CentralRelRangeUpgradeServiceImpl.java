/*
 * Rewrites stored central relation ranges so each range points at the Entity dimension of its
 * model and that dimension's view, then copies the view to the approval relations of schemes using
 * those ranges. The upgrade entry point runs the work once in a new transaction and records a flag
 * on success. The private method is a chain of queries, each keyed by ids gathered in the previous
 * one: ranges to models, models to Entity dimensions, dimensions to central dimension settings,
 * updated ranges to schemes. Each step returns early when it finds nothing, so later tables are
 * then left untouched.
 */
package kd.epm.eb.service.centralrelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.UpdateRecordHelper;

public class CentralRelRangeUpgradeServiceImpl implements IUpgradeService {

    /**
     * Key under which completion is recorded; once UpdateRecordHelper reports it, later calls
     * return at once without touching data.
     */
    private static final String FLAG = "CentralRelRangeUpgrade";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // An already recorded run returns a fresh result whose success flag is never set here.
        if (UpdateRecordHelper.isUpdated(FLAG)) {
            return result;
        }
        // The whole rewrite runs in its own new transaction, so a failure in either batch is
        // undone as one unit rather than leaving ranges updated but approval relations not.
        try (TXHandle txHandle = TX.requiresNew(FLAG)) {
            try {
                upgradeCentralRelRange();
                result.setSuccess(true);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setLog(e.getMessage());
                result.setErrorInfo(CommonServiceHelper.getStackTraceStr(e));
                // Rollback is marked and the method returns before addRecord, so the flag stays
                // unrecorded and the next upgrade call retries the whole rewrite.
                txHandle.markRollback();
                return result;
            }
        }
        // Reached only on the success path, after the transaction handle has been closed.
        UpdateRecordHelper.addRecord(FLAG, null, null, true);
        return result;
    }

    private void upgradeCentralRelRange() {
        Set<Long> modelIds = new HashSet<>(16);
        Map<Long, Long> rangeModelMap = new HashMap<>(16);

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,fmodel from t_eb_centralrelrange");
        // Every range is read without filtering; rangeModelMap ties each range fid to its model,
        // and modelIds removes duplicate models for the IN clause below.
        try (DataSet dataSet = DB.queryDataSet("queryCentralRelRange", DBRoute.of("epm"), sqlBuilder)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long modelId = row.getLong("fmodel");
                modelIds.add(modelId);
                rangeModelMap.put(row.getLong("fid"), modelId);
            }
        }
        if (CollectionUtils.isEmpty(modelIds)) {
            return;
        }
        // Entity dimensions of the models that have central relation ranges
        Set<Long> dimensionIds = new HashSet<>(16);
        Map<Long, Long> dimModelMap = new HashMap<>(16);
        sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,fmodelid from t_eb_dimension where fnumber ='Entity'");
        sqlBuilder.appendIn(" and fmodelid", modelIds.toArray());
        try (DataSet dimensionDataSet = DB.queryDataSet("queryDimension", DBRoute.of("epm"), sqlBuilder)) {
            while (dimensionDataSet.hasNext()) {
                Row row = dimensionDataSet.next();
                Long dimensionId = row.getLong("fid");
                dimensionIds.add(dimensionId);
                dimModelMap.put(dimensionId, row.getLong("fmodelid"));
            }
        }
        // If no model has an Entity dimension, the upgrade stops with no writes.
        if (CollectionUtils.isEmpty(dimensionIds)) {
            return;
        }

        Map<Long, Long> rangeDimViewMap = new HashMap<>(16);
        List<Object[]> paramList = new ArrayList<>(16);
        sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,fdimension,fdimensionview from t_eb_centraldimsetting where ");
        sqlBuilder.appendIn("fdimension", dimensionIds.toArray());
        try (DataSet rangeDataSet = DB.queryDataSet("queryCentralDimSetting", DBRoute.of("epm"), sqlBuilder)) {
            while (rangeDataSet.hasNext()) {
                Row row = rangeDataSet.next();
                Long dimId = row.getLong("fdimension");
                Long dimViewId = row.getLong("fdimensionview");
                // Values follow the update's placeholder order: central dim, view, then the fid of
                // each range of the dimension's model.
                for (Map.Entry<Long, Long> range : rangeModelMap.entrySet()) {
                    // Example: ranges 10 and 11 in model 1, range 12 in model 2, and a setting on
                    // dimension 100 of model 1 with view 7 give params {100, 7, 10} and {100, 7,
                    // 11}; range 12 is untouched. If a model has several settings, a range gets
                    // one param row per setting and rangeDimViewMap keeps the view of the last one
                    // read.
                    if (range.getValue().equals(dimModelMap.get(dimId))) {
                        paramList.add(new Object[]{dimId, dimViewId, range.getKey()});
                        rangeDimViewMap.put(range.getKey(), dimViewId);
                    }
                }
            }
        }
        // Empty exactly when paramList is empty, since both are filled together.
        if (rangeDimViewMap.isEmpty()) {
            return;
        }
        String updateSql = "update t_eb_centralrelrange set fcentraldim = ?, fdimview = ? WHERE fid = ?";
        DB.executeBatch(DBRoute.of("epm"), updateSql, paramList);

        // Propagate the dimension view to the approval relations of the affected schemes
        List<Object[]> paramListV = new ArrayList<>(16);
        sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,fcentralrange from t_eb_centralrelscheme where ");
        // Only schemes pointing at a range updated above are selected.
        sqlBuilder.appendIn(" fcentralrange", rangeDimViewMap.keySet().toArray());
        try (DataSet schemeDataSet = DB.queryDataSet("queryCentralRelScheme", DBRoute.of("epm"), sqlBuilder)) {
            while (schemeDataSet.hasNext()) {
                Row row = schemeDataSet.next();
                Long schemeId = row.getLong("fid");
                Long rangeId = row.getLong("fcentralrange");
                Long dimViewId = rangeDimViewMap.get(rangeId);
                // The update is keyed by scheme, so every approval relation of that scheme
                // receives the view of the scheme's range.
                paramListV.add(new Object[]{dimViewId, schemeId});
            }
        }
        // No scheme references the updated ranges, so approval relations stay as they were.
        if (CollectionUtils.isEmpty(paramListV)) {
            return;
        }
        String updateSqlV = "update t_eb_approvalrelation set fbudgetorgview = ? WHERE fcentralschema = ?";
        DB.executeBatch(DBRoute.of("epm"), updateSqlV, paramListV);
    }
}
