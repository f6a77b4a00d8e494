/*
 * Drives the control-record query services, their open APIs and the upgrade steps of the record
 * tables and rules against the sample data. Each test looks up a service through the epm/eb
 * dispatcher, calls it, and then checks the effect by reading the epm tables directly. value reads
 * one cell, often a listagg of many rows, and ids reduces a JSON record list to its id column.
 * Several tests change the tables first, by dropping a column, deleting control entries or
 * inserting dimensions, and then assert on a second run.
 */
package kd.epm.eb.service.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.TestPlatform;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.entity.api.ApiResult;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.service.QueryControlRecordService;
import kd.epm.eb.service.openapi.BgControlRecordApi;
import kd.epm.eb.service.openapi.RelevanceBillApi;

/** The control-record jobs on the sample data: the record queries and the upgrade steps of the record tables and rules. */
class ControlRecordJobsTest {
    /**
     * Route used by every direct SQL statement in these tests and by value.
     */
    private static final DBRoute EPM = DBRoute.of("epm");

    @BeforeEach
    void start() {
        TestPlatform.start();
    }

    @Test
    void rulesWithoutNumberGetTheNextFreeOneOnce() {
        assertTrue(step("ControlRuleNumberUpgrade").afterExecuteSqlWithResult("1.0", "1", "epm", "x.sql").isSuccess());
        assertEquals("CR002,CR001,CR003,CR001", value("select listagg(fnumber, ',') within group (order by fid) from t_eb_controlrule"));
        // Clearing one rule's number and running the step again leaves that number null, so the
        // test expects numbers to be handed out on the first run only, not whenever one is
        // missing.
        DB.execute(EPM, "update t_eb_controlrule set fnumber = null where fid = 26502");
        step("ControlRuleNumberUpgrade").afterExecuteSqlWithResult("1.0", "1", "epm", "x.sql");
        assertEquals(null, value("select fnumber from t_eb_controlrule where fid = 26502"));
    }

    @Test
    void missingRecordColumnsAreAddedOnceThenTheForeignWideningStops() {
        // A record table that holds only the two id columns, named t_eb_cr plus a business-model
        // id, the same pattern as the T_EB_CR99 message in the query test.
        DB.execute(EPM, "create table t_eb_cr26101 (fid bigint primary key, fentryid bigint default 0 not null)");
        DB.execute(EPM, "insert into t_eb_cr26101 (fid) values (1)");
        IUpgradeService step = step("UpgradeControlRecordService");
        // The step is expected to throw, yet the columns it added before failing stay: the row
        // reads ' /1', a single-space request id and status 1.
        assertThrows(DB.KDSqlException.class, () -> step.afterExecuteSqlWithResult("1.0", "1", "epm", "x.sql"));
        assertEquals(" /1", value("select frequestid || '/' || fstatus from t_eb_cr26101"));
        // After fstatus is dropped, a second run throws again and does not add it back, which
        // leaves fid, fentryid and frequestid. No update record with this table's sign is written.
        DB.execute(EPM, "alter table t_eb_cr26101 drop column fstatus");
        assertThrows(DB.KDSqlException.class, () -> step.afterExecuteSqlWithResult("1.0", "1", "epm", "x.sql"));
        assertEquals("3", value("select count(*) from information_schema.columns where table_name = 'T_EB_CR26101'"));
        assertEquals("0", value("select count(*) from t_eb_updaterecord where fsign = 'sign_feid26101'"));
    }

    @Test
    void recordQueryTakesMembersWithDescendantsFieldsAndPages() {
        QueryControlRecordService service = (QueryControlRecordService) DispatchServiceHelper.getService("epm", "eb", "QueryControlRecordService");
        // Arguments are the conditions, the model id 1 and the business-model id 51. Entity E01
        // matches records whose Entity is E0101, as the first record read below shows.
        assertEquals("[26061, 26062]", ids(service.queryBgControlRecord(JSON.parseObject("{Entity:'E01',Version:'V02'}"), 1L, 51L)));
        // A list condition on bizNumber combines with a member condition, and only 26062 meets
        // both.
        assertEquals("[26062]", ids(service.queryBgControlRecord(JSON.parseObject("{bizNumber:['EXP-262','PAY-261'],Account:'A0102'}"), 1L, 51L)));
        // Page 2 with page size 2 holds the third V02 record.
        assertEquals("[26063]", ids(service.queryBgControlRecord(Collections.singletonMap("Version", "V02"), 1L, 51L, 2, 2)));
        Map<String, Object> first = JSON.parseArray(service.queryBgControlRecord(Collections.singletonMap("Version", "V02"), 1L, 51L, 1, 1)).getJSONObject(0);
        assertEquals("Administrator/E0101/A0101/PJ0101", first.get("creator") + "/" + first.get("Entity") + "/" + first.get("Account") + "/" + first.get("Project"));
        assertEquals("维度Entity的成员E09不存在。", service.queryBgControlRecord(Collections.singletonMap("Entity", "E09"), 1L, 51L));
        // A page size of 0 is refused with a message rather than giving an empty list.
        assertEquals("分页参数错误：页码和每页条数须为正整数。", service.queryBgControlRecord(Collections.emptyMap(), 1L, 51L, 1, 0));
        assertEquals("业务模型为空,请检查。", service.queryBgControlRecord(Collections.emptyMap(), 1L, 0L));
        assertEquals("查询体系为空,请检查。", service.queryBgControlRecord(Collections.emptyMap(), 777L, 51L));
        // An unknown business-model id is not rejected up front; the SQL error text about its
        // missing T_EB_CR table comes back as the result.
        assertTrue(service.queryBgControlRecord(Collections.emptyMap(), 1L, 99L).startsWith("Table \"T_EB_CR99\" not found"));
        // a user-defined dimension that the business model does not control is neither shown nor a condition
        DB.execute(EPM, "delete from t_eb_bgmcontroldimentry where fdimension = 24");
        assertFalse(JSON.parseArray(service.queryBgControlRecord(Collections.emptyMap(), 1L, 51L)).getJSONObject(0).containsKey("Project"));
        assertEquals("无效的查询条件：Project。", service.queryBgControlRecord(Collections.singletonMap("Project", "PJ0101"), 1L, 51L));
    }

    @Test
    void recordApiPagesTheNamedModelsRecords() {
        // data is itself a JSON string. pageNum arrives as the string "2" and pageSize as a
        // number, so page 2 of size 1 holds the second V02 record.
        ApiResult result = new BgControlRecordApi().doCustomService(JSON.parseObject("{\"data\":\"{\\\"modelNumber\\\":\\\"M01\\\","
                + "\\\"businessModelNumber\\\":\\\"AunnalBudget\\\",\\\"Version\\\":\\\"V02\\\"}\",\"pageNum\":\"2\",\"pageSize\":1}"));
        assertEquals("[26062]", ids(JSON.toJSONString(result.getData())));
        // A blank data value gives the empty-parameter message instead of data.
        assertEquals("查询失败,参数为空。", new BgControlRecordApi().doCustomService(Collections.singletonMap("data", " ")).getMessage());
    }

    @Test
    void relatedBillsGiveNumberAndEntity() {
        ApiResult result = new RelevanceBillApi().doCustomService(Collections.singletonMap("data",
                "{\"relBillId\":[\"26071\",\"26075\"],\"isModelByEB\":false,\"bussinessModelId\":\"51\"}"));
        // Each bill id maps to its bill number and entity joined by '#'. The TreeMap sorts the
        // keys so the printed text does not depend on the order of the returned map.
        assertEquals("{26071=EXP-261#biz_expensebill, 26075=PAY-261#biz_paybill}", new java.util.TreeMap<>((Map<?, ?>) result.getData()).toString());
        // Without bussinessModelId the API answers with a message instead of data.
        assertEquals("业务模型Id为空,请检查。", new RelevanceBillApi().doCustomService(Collections.singletonMap("data",
                "{\"relBillId\":[\"26071\"],\"isModelByEB\":false}")).getMessage());
    }

    @Test
    void oldRecordTablesMoveToTheirBusinessModelsTables() {
        // This step is run through beforeExecuteSqlWithResult, unlike the other steps, and a
        // successful run reports null error info.
        UpgradeResult result = step("bussmodelupService").beforeExecuteSqlWithResult("1.0", "1", "epm", "x.sql");
        assertEquals(null, result.getErrorInfo());
        // Moved rows keep their ids, and a record with no project gets fprojectid 0.
        assertEquals("26121:26161,26122:0", value("select listagg(fid || ':' || fprojectid, ',') within group (order by fid) from t_eb_cr26101"));
        assertEquals("60.000000", value("select famount from t_eb_cr26201"));
        // Each target table is registered in t_eb_bgcontrolindex, and the second one receives
        // three indexes whose names start with IDX_.
        assertEquals("t_eb_cr26101,t_eb_cr26201", value("select listagg(ftable, ',') within group (order by fid) from t_eb_bgcontrolindex"));
        assertEquals("3", value("select count(*) from information_schema.indexes where table_name = 'T_EB_CR26201' and index_name like 'IDX_%'"));
        // a model with three business models migrates to none of them
        DB.execute(EPM, "insert into t_eb_bgmcontroldimension (fid, fmodel, fbasedatafield) values (26091, 26100, 26102), (26092, 26100, 26103)");
        // The error names two business models, and neither target table is created.
        assertTrue(step("bussmodelupService").beforeExecuteSqlWithResult("1.0", "1", "epm", "x.sql").getErrorInfo().contains("两个业务模型"));
        assertFalse(DB.exitsTable(EPM, "t_eb_cr26102"));
        assertFalse(DB.exitsTable(EPM, "t_eb_cr26103"));
    }

    /**
     * Upgrade steps are dispatched like any other epm/eb service and then cast to the upgrade
     * interface.
     */
    private static IUpgradeService step(String name) {
        return (IUpgradeService) DispatchServiceHelper.getService("epm", "eb", name);
    }

    /**
     * The text must parse as a JSON array of maps, so this helper is used only on record results,
     * not on message results. Example: two records give [26061, 26062].
     */
    private static String ids(String json) {
        List<Object> ids = JSON.parseArray(json).stream().map(r -> ((Map<?, ?>) r).get("id")).collect(java.util.stream.Collectors.toList());
        return ids.toString();
    }

    /**
     * Returns the first column of the first row as text. SQL null stays Java null, so
     * assertEquals(null, ...) can test it.
     */
    private static String value(String sql) {
        try (DataSet ds = DB.queryDataSet("test", EPM, sql, null)) {
            Object v = ds.next().get(0);
            return v == null ? null : String.valueOf(v);
        }
    }
}
