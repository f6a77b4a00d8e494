/*
 * Fetches each upgrade step by name with DispatchServiceHelper and runs its before- or after-SQL
 * hook as the host runner does. The effects are read from the sys route and through
 * PermissionServiceHelper. TestPlatform.start() runs before each test, since tests here drop
 * columns and tables and add grants. Running a step again must add no rows, and a failing step
 * must leave the tables as they were.
 */
package kd.epm.eb.service.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.host.TestPlatform;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.service.openapi.utils.PermCheckUtils;

/** The permission upgrade steps, run on the sample data as the host runner runs them, and the API permission checks. */
class PermJobsTest {
    private static final DBRoute SYS = DBRoute.of("sys");
    /**
     * Permission item ids that the import, export and execute checks below refer to by these
     * names.
     */
    private static final String IMPORT = "4730fc9f000003ae";
    private static final String EXPORT = "4730fc9f000004ae";
    private static final String EXECUTE = "4730fc9f000019ae";

    @BeforeEach
    void start() {
        TestPlatform.start();
    }

    @Test
    void importExportGrantsLandOnceForHoldersOfQuery() {
        // The role details checked exclude the item 47150e89000000ac, the one EpmAppStarterTest
        // finds loaded.
        assertTrue(upgrade("ImportExportPermUpService").isSuccess());
        assertEquals("21001 eb_analyserpttemplatelist 4730fc9f000003ae,21001 eb_analyserpttemplatelist 4730fc9f000004ae,"
                + "21002 eb_rpa_scheme 4730fc9f000004ae", value("select listagg(froleid || ' ' || fentitytypeid || ' ' || fpermitemid, ',')"
                + " within group (order by froleid, fentitytypeid, fpermitemid) from t_perm_rolepermdetial where fpermitemid <> '47150e89000000ac'"));
        // planner holds the query right on M01 and (through the basic services' sample) on M02: one export grant each
        assertEquals("101 eb_reportquery_new 4730fc9f000004ae,102 eb_mydecompose_task 4730fc9f000003ae,102 eb_mydecompose_task"
                + " 4730fc9f000004ae,102 eb_reportquery_new 4730fc9f000004ae,102 eb_reportquery_new 4730fc9f000004ae", value("select listagg(fuserid || ' ' || fentitytypeid"
                + " || ' ' || fpermitemid, ',') within group (order by fuserid, fentitytypeid, fpermitemid) from t_perm_userpermdetail"
                + " where length(fentryid) > 6"));
        // planner holds role 21001 on M01
        assertEquals(1, check(102L, "eb_analyserpttemplatelist", IMPORT));
        // The role 21002 export grant on eb_rpa_scheme does not reach planner.
        assertEquals(0, check(102L, "eb_rpa_scheme", EXPORT));
        // A second run must leave the user detail count as it was.
        String count = value("select count(*) from t_perm_userpermdetail");
        assertTrue(upgrade("ImportExportPermUpService").isSuccess());
        assertEquals(count, value("select count(*) from t_perm_userpermdetail"));
    }

    @Test
    void importExportFailureRollsBackAndIsRetried() {
        String count = value("select count(*) from t_perm_userpermdetail");
        // With the column gone the step fails, and the unchanged count shows nothing from the run
        // was kept. Once the column is back, the step runs through and the import grant appears.
        DB.execute(SYS, "alter table t_perm_rolepermdetial drop column finheritmode");
        assertFalse(upgrade("ImportExportPermUpService").isSuccess());
        assertEquals(count, value("select count(*) from t_perm_userpermdetail"));
        DB.execute(SYS, "alter table t_perm_rolepermdetial add column finheritmode varchar(10)");
        assertTrue(upgrade("ImportExportPermUpService").isSuccess());
        assertEquals(1, check(102L, "eb_mydecompose_task", IMPORT));
    }

    @Test
    void integrationExecuteGrantsCopyModifyGrantsOnceAndAreSeenByChecks() {
        // User 101 lacks the execute right on eb_integrationlist before the step and holds it
        // after. User 102 gets it only on eb_integrationoutlist_nbg, and a second run leaves two
        // execute rows.
        assertEquals(0, check(101L, "eb_integrationlist", EXECUTE));
        assertTrue(upgrade("DataIntegrationExcutePermService").isSuccess());
        assertEquals(1, check(101L, "eb_integrationlist", EXECUTE));
        assertEquals(1, check(102L, "eb_integrationoutlist_nbg", EXECUTE));
        assertEquals(0, check(102L, "eb_integrationlist", EXECUTE));
        assertTrue(upgrade("DataIntegrationExcutePermService").isSuccess());
        assertEquals("2", value("select count(*) from t_perm_userpermdetail where fpermitemid = '" + EXECUTE + "'"));
    }

    @Test
    void repeatedMemberPermRecordsKeepTheLastOfEachAndAreBackedUp() {
        // This step runs as the after-SQL hook.
        assertTrue(upgrade("DelRepMemberPermService", false).isSuccess());
        // the analysis sample's record 23011 repeats 21302 (planner, M01, range 51, data group, Account) and is newer
        assertEquals("20031,21305,21306,23011", value("select listagg(fid, ',') within group (order by fid) from t_eb_membpermmain where fid in (20031, 23011) or fid between 21000 and 21999"));
        // The removed main records and their details are copied to the backup tables, and the
        // details are deleted from the live table.
        assertEquals("21301,21302,21303,21304", value("select listagg(fid, ',') within group (order by fid) from t_eb_membpermmain_bak"));
        assertEquals("21311,21312,21313,21314", value("select listagg(fentryid, ',') within group (order by fentryid) from t_eb_membpermdetail_bak"));
        assertEquals("0", value("select count(*) from t_eb_membpermdetail where fid in (21301, 21302, 21303, 21304)"));
    }

    @Test
    void repeatedRecordsStayWhenTheirBackupFails() {
        // Without the detail backup table the step fails: the main backup stays empty and all 8
        // records remain.
        DB.execute(SYS, "drop table t_eb_membpermdetail_bak");
        assertFalse(upgrade("DelRepMemberPermService", false).isSuccess());
        assertEquals("0", value("select count(*) from t_eb_membpermmain_bak"));
        assertEquals("8", value("select count(*) from t_eb_membpermmain where fid in (20031, 23011) or fid between 21000 and 21999"));
    }

    @Test
    void dimensionApiChecksPassHoldersAndRefuseOthersWhileOn() {
        // These checks return nothing and pass when they do not throw.
        PermCheckUtils.checkPermissionForDimMemberApi(1L, "4715a0df000000ac");
        PermCheckUtils.checkPermissionForDimRelationApi(1L, "1/P6FIA7+4L7");
        assertEquals("当前用户没有操作的权限。", assertThrows(KDBizException.class,
                () -> PermCheckUtils.checkPermissionForDimRelationApi(9501L, "1/P6FIA7+4L7")).getMessage());
        // With the DIM parameters set to '0', the relation check passes user 9501, who was refused
        // above.
        DB.execute(SYS, "update t_eb_param set fvalue = '0' where fnumber like 'DIM%'");
        PermCheckUtils.checkPermissionForDimRelationApi(9501L, "1/P6FIA7+4L7");
    }

    /**
     * Returns 1 when the user holds the item on the form for model 1 of app APP_BGMD and 0 when
     * not.
     */
    private static int check(Long userId, String form, String item) {
        return PermissionServiceHelper.checkPermission(userId, "epm_model", 1L, "APP_BGMD", form, item);
    }

    private static UpgradeResult upgrade(String name) {
        return upgrade(name, true);
    }

    /**
     * before selects beforeExecuteSqlWithResult and otherwise afterExecuteSqlWithResult; the
     * version, type and file arguments are the same for every step.
     */
    private static UpgradeResult upgrade(String name, boolean before) {
        IUpgradeService step = (IUpgradeService) DispatchServiceHelper.getService("epm", "eb", name);
        return before ? step.beforeExecuteSqlWithResult("1.0", "1", "epm", name + ".sql")
                : step.afterExecuteSqlWithResult("1.0", "1", "epm", name + ".sql");
    }

    /**
     * Reads the first column of the first row as a String, giving null for SQL NULL rather than
     * "null".
     */
    private static String value(String sql) {
        try (DataSet ds = DB.queryDataSet("test", SYS, sql, null)) {
            Object v = ds.next().get(0);
            return v == null ? null : String.valueOf(v);
        }
    }
}
