/*
 * Upgrades control record tables after the upgrade SQL runs. Table names are t_eb_cr plus each
 * non-zero fbasedatafield value in t_eb_bgmcontroldimension. For every such table that exists, it
 * adds any column from BgControlConstant.addCRCols that is still missing. It then alters FENTRYID
 * through the stored procedure p_AlterColumn. Each step is guarded by its own per-table marker in
 * the update records, so it runs once per table. Failures in the column step are logged and do not
 * stop the loop. The returned result carries no status.
 */
package kd.epm.eb.service.control;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgControlConstant;
import kd.epm.eb.common.ebcommon.common.Tuple;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;

/**
 * 升级预算控制记录表字段
 */
public class UpgradeControlRecordImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(UpgradeControlRecordImpl.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        Set<String> crTables = getCrTable();
        for (String crTable : crTables) {
            if (!SqlBatchUtils.hasTable(crTable)) {
                continue;
            }
            // Example: t_eb_cr123 gives suffix "123" and marker "sign_cr_123", checked against
            // version "v6.0.3".
            String sufix = crTable.replace("t_eb_cr", "");
            String crSign = "sign_cr_" + sufix;
            try {
                if (!UpdateRecordHelper.isUpdated(crSign, "v6.0.3", Boolean.TRUE)) {
                    Set<String> columns = SqlBatchUtils.getColumns(crTable);
                    boolean allAdded = true;
                    for (Tuple<String, String, String> col : BgControlConstant.addCRCols) {
                        // In each tuple, p1 is the column name, p2 its type and p3 its default
                        // value or null.
                        if (!columns.contains(col.p1)) {
                            String sql = null;
                            if (col.p3 != null) { // 默认值不空，不可空
                                // Example: ("fx","bigint","0") gives "alter table t_eb_cr123 add
                                // (fx bigint default 0 not null)".
                                sql = "alter table " + crTable + " add (" + col.p1 + " " + col.p2 + " default " + col.p3 + " not null)";
                            } else { // 可空
                                sql = "alter table " + crTable + " add (" + col.p1 + " " + col.p2 + ")";
                            }
                            // Each ALTER runs in its own new transaction. A failure is logged, rolls
                            // back only that column and the loop goes on.
                            try (TXHandle tx = TX.requiresNew("checkExist" + crTable + col.p1)) {
                                try {
                                    DBexcute(BgBaseConstant.epm, sql);
                                } catch (Exception ex) {
                                    log.error("upgrade-record-column-error", ex);
                                    allAdded = false;
                                    tx.markRollback();
                                }
                            }
                        }
                    }
                    // The marker is written only when every ALTER succeeded, so failed columns are
                    // retried later.
                    if (allAdded) {
                        try (TXHandle tx = TX.requiresNew("addRecord")) {
                            try {
                                UpdateRecordHelper.addRecord(crSign, "", "v6.0.3", Boolean.TRUE);
                            } catch (Exception ex) {
                                tx.markRollback();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // This catches failures from the marker check or the column read. The table then
                // still goes on to the FENTRYID step.
                log.error("upgrade-record-error", ex);
            }

            sufix = crTable.replace("t_eb_cr", "");
            String crEntryId = "sign_feid" + sufix;
            // Uses a separate marker, such as "sign_feid123" with version "1.0". This block is
            // outside the try, so an exception here leaves the method and skips the remaining
            // tables.
            if (!UpdateRecordHelper.isUpdated(crEntryId, "1.0", Boolean.TRUE)) {
                // Calls p_AlterColumn with the table, column FENTRYID, type VARCHAR(50) and NOT
                // NULL, plus two further arguments passed as they stand.
                DB.execute(BgBaseConstant.epm, String.format("EXEC p_AlterColumn '%s', 'FENTRYID', 'VARCHAR(50)', 'NOT NULL', '1111', ''' '''", crTable));
                try (TXHandle tx = TX.requiresNew("addRecord")) {
                    try {
                        // The marker is written only after the procedure returns, so a failed call
                        // is attempted again on the next run.
                        UpdateRecordHelper.addRecord(crEntryId, "", "1.0", Boolean.TRUE);
                    } catch (Exception ex) {
                        tx.markRollback();
                    }
                }
            }
        }

        return result;
    }

    /**
     * 获取数据库里面的记录表，然后去修改
     * @return
     */
    public static Set<String> getCrTable() {
        // The set collapses rows that share a fbasedatafield value into one table.
        Set<String> crTables = new HashSet<>();
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,fmodel,fbasedatafield from t_eb_bgmcontroldimension ");
        try (DataSet ds = DB.queryDataSet("UpgradeControlRecordImpl", BgBaseConstant.epm, sqlBuilder)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                // fbasedatafield 为空或为0时跳过
                if (row.getString("fbasedatafield") != null && !row.getString("fbasedatafield").equals("0")) {
                    crTables.add("t_eb_cr" + row.getString("fbasedatafield"));
                }
            }
        }
        return crTables;
    }

    /**
     * Always runs on BgBaseConstant.epm, whatever route is passed in.
     */
    private void DBexcute(DBRoute dbRoute, String sql) {
        DB.execute(BgBaseConstant.epm, sql);
    }
}
