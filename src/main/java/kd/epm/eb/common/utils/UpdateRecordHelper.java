/*
 * isUpdated looks for a row of the sign, alone or with its version and flag, and addRecord inserts
 * one, all on the epm route. A flag maps to '1' only when it is TRUE; null and false map to '0'.
 */
package kd.epm.eb.common.utils;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * Markers of one-time upgrade steps, kept in t_eb_updaterecord: a step that finds its sign written skips its work.
 */
public class UpdateRecordHelper {
    private static final DBRoute EPM = DBRoute.of("epm");

    /**
     * Only rows flagged '1' count here, whatever their version.
     */
    public static boolean isUpdated(String sign) {
        try (DataSet ds = DB.queryDataSet("isUpdated", EPM,
                "select fid from t_eb_updaterecord where fsign = ? and fupdated = '1'", new Object[]{sign})) {
            return ds.hasNext();
        }
    }

    public static boolean isUpdated(String sign, String version, Boolean flag) {
        try (DataSet ds = DB.queryDataSet("isUpdated", EPM,
                "select fid from t_eb_updaterecord where fsign = ? and fversion = ? and fupdated = ?",
                new Object[]{sign, version, Boolean.TRUE.equals(flag) ? "1" : "0"})) {
            return ds.hasNext();
        }
    }

    /**
     * Each call inserts a new row under a fresh id, so recording one sign twice leaves two rows.
     */
    public static void addRecord(String sign, String desc, String version, Boolean flag) {
        DB.execute(EPM, "insert into t_eb_updaterecord (fid, fsign, fdesc, fversion, fupdated, fcreatetime)"
                        + " values (?, ?, ?, ?, ?, current_timestamp)",
                DBServiceHelper.genGlobalLongId(), sign, desc, version, Boolean.TRUE.equals(flag) ? "1" : "0");
    }
}
