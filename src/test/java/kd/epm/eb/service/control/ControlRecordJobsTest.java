package kd.epm.eb.service.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.TestPlatform;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.DispatchServiceHelper;

/** The control-record jobs on the sample data: the upgrade steps of the record tables and rules. */
class ControlRecordJobsTest {
    private static final DBRoute EPM = DBRoute.of("epm");

    @BeforeEach
    void start() {
        TestPlatform.start();
    }

    @Test
    void rulesWithoutNumberGetTheNextFreeOneOnce() {
        assertTrue(step("ControlRuleNumberUpgrade").afterExecuteSqlWithResult("1.0", "1", "epm", "x.sql").isSuccess());
        assertEquals("CR002,CR001,CR003,CR001", value("select listagg(fnumber, ',') within group (order by fid) from t_eb_controlrule"));
        DB.execute(EPM, "update t_eb_controlrule set fnumber = null where fid = 26502");
        step("ControlRuleNumberUpgrade").afterExecuteSqlWithResult("1.0", "1", "epm", "x.sql");
        assertEquals(null, value("select fnumber from t_eb_controlrule where fid = 26502"));
    }

    @Test
    void missingRecordColumnsAreAddedOnceThenTheForeignWideningStops() {
        DB.execute(EPM, "create table t_eb_cr26101 (fid bigint primary key, fentryid bigint default 0 not null)");
        DB.execute(EPM, "insert into t_eb_cr26101 (fid) values (1)");
        IUpgradeService step = step("UpgradeControlRecordService");
        assertThrows(DB.KDSqlException.class, () -> step.afterExecuteSqlWithResult("1.0", "1", "epm", "x.sql"));
        assertEquals(" /1", value("select frequestid || '/' || fstatus from t_eb_cr26101"));
        DB.execute(EPM, "alter table t_eb_cr26101 drop column fstatus");
        assertThrows(DB.KDSqlException.class, () -> step.afterExecuteSqlWithResult("1.0", "1", "epm", "x.sql"));
        assertEquals("3", value("select count(*) from information_schema.columns where table_name = 'T_EB_CR26101'"));
        assertEquals("0", value("select count(*) from t_eb_updaterecord where fsign = 'sign_feid26101'"));
    }

    private static IUpgradeService step(String name) {
        return (IUpgradeService) DispatchServiceHelper.getService("epm", "eb", name);
    }

    private static String value(String sql) {
        try (DataSet ds = DB.queryDataSet("test", EPM, sql, null)) {
            Object v = ds.next().get(0);
            return v == null ? null : String.valueOf(v);
        }
    }
}
