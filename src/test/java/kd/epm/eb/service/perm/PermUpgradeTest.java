package kd.epm.eb.service.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** The permission upgrade steps, run on the sample data as the host runner runs them. */
class PermUpgradeTest {
    private static final DBRoute SYS = DBRoute.of("sys");
    private static final String IMPORT = "4730fc9f000003ae";
    private static final String EXPORT = "4730fc9f000004ae";
    private static final String EXECUTE = "4730fc9f000019ae";

    @BeforeEach
    void start() {
        TestPlatform.start();
    }

    @Test
    void importExportGrantsLandOnceForHoldersOfQuery() {
        assertTrue(upgrade("ImportExportPermUpService").isSuccess());
        assertEquals("21001 eb_analyserpttemplatelist 4730fc9f000003ae,21001 eb_analyserpttemplatelist 4730fc9f000004ae,"
                + "21002 eb_rpa_scheme 4730fc9f000004ae", value("select listagg(froleid || ' ' || fentitytypeid || ' ' || fpermitemid, ',')"
                + " within group (order by froleid, fentitytypeid, fpermitemid) from t_perm_rolepermdetial where fpermitemid <> '47150e89000000ac'"));
        assertEquals("101 eb_reportquery_new 4730fc9f000004ae,102 eb_mydecompose_task 4730fc9f000003ae,102 eb_mydecompose_task"
                + " 4730fc9f000004ae,102 eb_reportquery_new 4730fc9f000004ae", value("select listagg(fuserid || ' ' || fentitytypeid"
                + " || ' ' || fpermitemid, ',') within group (order by fuserid, fentitytypeid, fpermitemid) from t_perm_userpermdetail"
                + " where fentryid not like '8%' and fentryid not like '21%'"));
        // planner holds role 21001 on M01
        assertEquals(1, check(102L, "eb_analyserpttemplatelist", IMPORT));
        assertEquals(0, check(102L, "eb_rpa_scheme", EXPORT));
        String count = value("select count(*) from t_perm_userpermdetail");
        assertTrue(upgrade("ImportExportPermUpService").isSuccess());
        assertEquals(count, value("select count(*) from t_perm_userpermdetail"));
    }

    @Test
    void importExportFailureRollsBackAndIsRetried() {
        String count = value("select count(*) from t_perm_userpermdetail");
        DB.execute(SYS, "alter table t_perm_rolepermdetial drop column finheritmode");
        assertFalse(upgrade("ImportExportPermUpService").isSuccess());
        assertEquals(count, value("select count(*) from t_perm_userpermdetail"));
        DB.execute(SYS, "alter table t_perm_rolepermdetial add column finheritmode varchar(10)");
        assertTrue(upgrade("ImportExportPermUpService").isSuccess());
        assertEquals(1, check(102L, "eb_mydecompose_task", IMPORT));
    }

    @Test
    void integrationExecuteGrantsCopyModifyGrantsOnceAndAreSeenByChecks() {
        assertEquals(0, check(101L, "eb_integrationlist", EXECUTE));
        assertTrue(upgrade("DataIntegrationExcutePermService").isSuccess());
        assertEquals(1, check(101L, "eb_integrationlist", EXECUTE));
        assertEquals(1, check(102L, "eb_integrationoutlist_nbg", EXECUTE));
        assertEquals(0, check(102L, "eb_integrationlist", EXECUTE));
        assertTrue(upgrade("DataIntegrationExcutePermService").isSuccess());
        assertEquals("2", value("select count(*) from t_perm_userpermdetail where fpermitemid = '" + EXECUTE + "'"));
    }

    private static int check(Long userId, String form, String item) {
        return PermissionServiceHelper.checkPermission(userId, "epm_model", 1L, "APP_BGMD", form, item);
    }

    static UpgradeResult upgrade(String name) {
        IUpgradeService step = (IUpgradeService) DispatchServiceHelper.getService("epm", "eb", name);
        return step.beforeExecuteSqlWithResult("1.0", "1", "epm", name + ".sql");
    }

    static String value(String sql) {
        try (DataSet ds = DB.queryDataSet("test", SYS, sql, null)) {
            Object v = ds.next().get(0);
            return v == null ? null : String.valueOf(v);
        }
    }
}
