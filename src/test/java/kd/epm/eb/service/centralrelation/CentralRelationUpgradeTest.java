/*
 * Runs the two central-relation upgrade services the way the host runner does. Each is resolved by
 * name through the dispatch helper and invoked with beforeExecuteSqlWithResult, and the epm tables
 * are checked afterwards. The range step fills the central dimension and view on ranges and the
 * budget-org view on approval relations. The relation step rewrites the member JSON and assigns
 * new snapshot hash codes across the snapshot and snapshot-relation tables. A successful step does
 * not run again; a failed one rolls back its writes and leaves UpdateRecordHelper unmarked, so it
 * can run again.
 */
package kd.epm.eb.service.centralrelation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.TestPlatform;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.utils.UpdateRecordHelper;

/** The two central-relation upgrade steps, run on the sample data as the host runner runs them. */
class CentralRelationUpgradeTest {
    private static final DBRoute EPM = DBRoute.of("epm");
    /**
     * A service name that also forms the script name passed as name + ".sql".
     */
    private static final String RANGE = "CentralRelRangeUpgradeService";
    private static final String RELATION = "CentralRelationUpgradeService";

    @BeforeEach
    void start() {
        TestPlatform.start();
    }

    @Test
    void rangeUpgradeFillsRangesFromTheirModelsEntitySetting() {
        // Ranges 7101 and 7102 take their central dimension and view from their models. The
        // approval relations, in fid order, get the budget-org views 7031, 7031 and 7032.
        assertTrue(upgrade(RANGE).isSuccess());
        assertEquals("7011/7031", value("select fcentraldim || '/' || fdimview from t_eb_centralrelrange where fid = 7101"));
        assertEquals("7012/7032", value("select fcentraldim || '/' || fdimview from t_eb_centralrelrange where fid = 7102"));
        assertEquals("7031,7031,7032", value("select listagg(fbudgetorgview, ',') within group (order by fid) from t_eb_approvalrelation"));
    }

    @Test
    void rangeUpgradeRunsOnce() {
        // After a first run, fdimview is zeroed by hand. A rerun still reports success but leaves
        // the 0, so the step did not run again.
        upgrade(RANGE);
        DB.execute(EPM, "update t_eb_centralrelrange set fdimview = 0");
        assertTrue(upgrade(RANGE).isSuccess());
        assertEquals("0", value("select max(fdimview) from t_eb_centralrelrange"));
    }

    @Test
    void rangeUpgradeFailureRollsBackAndIsRetried() {
        // Dropping the table makes the step fail with an error that names it in upper case.
        // fdimview stays at 0, showing the range writes were rolled back, and no update record
        // remains, so the step can run again.
        DB.execute(EPM, "drop table t_eb_approvalrelation");
        UpgradeResult result = upgrade(RANGE);
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("T_EB_APPROVALRELATION"));
        assertEquals("0", value("select max(fdimview) from t_eb_centralrelrange"));
        assertFalse(UpdateRecordHelper.isUpdated("CentralRelRangeUpgrade"));
    }

    @Test
    void relationUpgradeWritesListsAndRehashesBothTables() {
        // The member JSON becomes an Entity list of id, name, number and range. Snapshot 7302 ends
        // with the same JSON as relation 7202. 7301 and 7302 then share one code and 7303 has
        // another. Relation rows 7403 and 7402 follow those codes.
        assertTrue(upgrade(RELATION).isSuccess());
        assertEquals("{\"Entity\":[{\"id\":8101,\"name\":\"Head office\",\"number\":\"HQ\",\"range\":\"10\"}]}",
                value("select fmeminfojson from t_eb_centralrelation where fid = 7201"));
        assertEquals(value("select fmeminfojson from t_eb_centralrelation where fid = 7202"),
                value("select fmeminfojson from t_eb_centralrelation_shot where fid = 7302"));
        String first = value("select fshothashcode from t_eb_centralrelation_shot where fid = 7301");
        assertEquals(first, value("select fshothashcode from t_eb_centralrelation_shot where fid = 7302"));
        assertNotEquals(first, value("select fshothashcode from t_eb_centralrelation_shot where fid = 7303"));
        assertEquals(first, value("select fshothashcode from t_eb_centralrelshotrel where fid = 7403"));
        assertEquals(value("select fshothashcode from t_eb_centralrelation_shot where fid = 7303"),
                value("select fshothashcode from t_eb_centralrelshotrel where fid = 7402"));
    }

    @Test
    void relationUpgradeGivesEachClashingSnapshotItsOwnCode() {
        // Two more copies of snapshot 111 under other old codes: all three hash alike.
        DB.execute(EPM, "insert into t_eb_centralrelation_shot (fid, fshothashcode, fmeminfojson, fschemeid, fentityid, fentryseq)"
                + " select fid + 10, 444, fmeminfojson, fschemeid, fentityid, fentryseq from t_eb_centralrelation_shot where fshothashcode = 111"
                + " union all select fid + 20, 555, fmeminfojson, fschemeid, fentityid, fentryseq from t_eb_centralrelation_shot where fshothashcode = 111");
        // Relation rows that point at the two extra old codes, 444 and 555.
        DB.execute(EPM, "insert into t_eb_centralrelshotrel (fid, fshothashcode) values (7404, 444), (7405, 555)");
        assertTrue(upgrade(RELATION).isSuccess());
        // Clashing snapshots get consecutive codes: 7311 gets first + 1 and 7321 gets first + 2.
        // Row 7405, which held 555, follows to first + 2.
        long first = Long.parseLong(value("select fshothashcode from t_eb_centralrelation_shot where fid = 7301"));
        assertEquals(String.valueOf(first + 1), value("select fshothashcode from t_eb_centralrelation_shot where fid = 7311"));
        assertEquals(String.valueOf(first + 2), value("select fshothashcode from t_eb_centralrelation_shot where fid = 7321"));
        assertEquals(String.valueOf(first + 2), value("select fshothashcode from t_eb_centralrelshotrel where fid = 7405"));
    }

    @Test
    void relationUpgradeKeepsARehashedSnapshotApartFromTheOneThatHadItsNewCode() {
        // After a first run, snapshot 7304 is inserted with 7302's member JSON under 7303's new
        // code, plus relation 7404 pointing at that code. On the next run, 7303 and its relation
        // row 7402 keep the code, while 7304 and row 7404 move to a new code together.
        upgrade(RELATION);
        String code = value("select fshothashcode from t_eb_centralrelation_shot where fid = 7303");
        TestPlatform.start();
        DB.execute(EPM, "insert into t_eb_centralrelation_shot (fid, fshothashcode, fmeminfojson, fschemeid, fentityid, fentryseq)"
                + " select 7304, ?, fmeminfojson, fschemeid, fentityid, fentryseq from t_eb_centralrelation_shot where fid = 7302", code);
        DB.execute(EPM, "insert into t_eb_centralrelshotrel (fid, fshothashcode) values (7404, ?)", code);
        assertTrue(upgrade(RELATION).isSuccess());
        assertEquals(code, value("select fshothashcode from t_eb_centralrelation_shot where fid = 7303"));
        assertEquals(code, value("select fshothashcode from t_eb_centralrelshotrel where fid = 7402"));
        String moved = value("select fshothashcode from t_eb_centralrelation_shot where fid = 7304");
        assertNotEquals(code, moved);
        assertEquals(moved, value("select fshothashcode from t_eb_centralrelshotrel where fid = 7404"));
    }

    @Test
    void relationUpgradeRunsOnce() {
        // A hand-written object-form JSON survives the rerun, so the second call does not rewrite
        // the relations.
        upgrade(RELATION);
        DB.execute(EPM, "update t_eb_centralrelation set fmeminfojson = '{\"Entity\":{\"id\":1}}' where fid = 7201");
        assertTrue(upgrade(RELATION).isSuccess());
        assertEquals("{\"Entity\":{\"id\":1}}", value("select fmeminfojson from t_eb_centralrelation where fid = 7201"));
    }

    @Test
    void relationUpgradeFailureRollsBackBothTables() {
        // Broken JSON in snapshot 7303 fails the step with a JSONException. Relation 7201 keeps
        // its old object form and row 7401 keeps code 111, so the writes to both tables were
        // rolled back.
        DB.execute(EPM, "update t_eb_centralrelation_shot set fmeminfojson = '{\"Entity\":{' where fid = 7303");
        UpgradeResult result = upgrade(RELATION);
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("JSONException"));
        assertTrue(value("select fmeminfojson from t_eb_centralrelation where fid = 7201").startsWith("{\"Entity\":{"));
        assertEquals("111", value("select fshothashcode from t_eb_centralrelshotrel where fid = 7401"));
        assertFalse(UpdateRecordHelper.isUpdated("CentralRelationUpgrade"));
    }

    private static UpgradeResult upgrade(String name) {
        // The version, script and route arguments are the ones the host runner would pass. Only
        // the returned result is used.
        IUpgradeService step = (IUpgradeService) DispatchServiceHelper.getService("epm", "eb", name);
        return step.beforeExecuteSqlWithResult("1.0", "1", "epm", name + ".sql");
    }

    private static String value(String sql) {
        // Reads column 0 of the first row without checking hasNext, so every query here must
        // return exactly one row, as these aggregates and fid lookups do.
        try (DataSet ds = DB.queryDataSet("test", EPM, sql, null)) {
            Object v = ds.next().get(0);
            return v == null ? null : String.valueOf(v);
        }
    }
}
