/*
 * Each test starts the test platform, takes the version copy service from ServiceFactory and sends
 * it requests built from HEAD plus version keys plus RANGE (or its own closing keys). Successful
 * submits are followed by polling getVersionExecuteProgress until the status leaves "1". Results
 * are checked by reading cube DS01_41's rows straight from t_olap_cell on the olap route, keyed
 * without DataType and Version, so that a source and a target map can be compared with equals.
 */
package kd.epm.eb.service.versioncopy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.host.TestPlatform;
import kd.epm.eb.servicehelper.ServiceFactory;

/** Version copy on the sample cube DS01_41 (cells in V01): submit, the background run, the poll. */
class VersionCopyApiServiceTest {
    /**
     * Cells, copy records and their pages are all read on this route, not through the service.
     */
    private static final DBRoute OLAP = DBRoute.of("olap");
    /**
     * HEAD opens the request object and leaves it open, so every request must end with RANGE or
     * with its own closing braces.
     */
    private static final String HEAD = "{'modelNumber':'M01','businessModelNumber':'AunnalBudget',";
    /**
     * RANGE ends with two braces, closing conditionMap and then the request, so it has to be the
     * last piece appended.
     */
    private static final String RANGE = "'conditionMap':{'Entity':[{'number':'E01','range':'50'}],"
            + "'BudgetPeriod':[{'number':'FY2024','range':'90'}],'DataType':[{'number':'Budget'}]}}";
    private VersionCopyApiService service;

    @BeforeEach
    void start() {
        TestPlatform.start();
        // The cast means the registry name must resolve to a VersionCopyApiService, else this
        // throws ClassCastException before any test runs.
        service = (VersionCopyApiService) ServiceFactory.getService("VersionCopyApiService");
    }

    private ApiResult submit(String json) {
        // Single quotes become double quotes so the JSON can be written without escapes; a quote
        // inside a value would be changed too.
        return service.copyExecuteV1(JSON.parseObject(json.replace('\'', '"')));
    }

    /** Submits the copy and polls it until it is over; the last poll. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> run(String json) throws InterruptedException {
        ApiResult submitted = submit(json);
        assertTrue(submitted.getSuccess(), submitted.getMessage());
        // The recordId returned by the submit is the key that every poll uses.
        String recordId = (String) ((Map<String, Object>) submitted.getData()).get("recordId");
        // At most 200 polls 50 ms apart, about ten seconds, before the copy counts as stuck.
        for (int i = 0; i < 200; i++) {
            ApiResult poll = service.getVersionExecuteProgress("M01", recordId);
            Map<String, Object> data = (Map<String, Object>) poll.getData();
            // Status "1" is treated as still running; a poll without data also keeps waiting, so
            // the first other status is the result.
            if (data != null && !"1".equals(data.get("status"))) {
                return data;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the copy did not end");
    }

    /** DS01_41's cells of a version and data type: the other members to the value. */
    private static Map<String, String> cells(String version, String dataType) {
        // A TreeMap makes the equality checks independent of the order in which the query returns
        // rows.
        Map<String, String> cells = new TreeMap<>();
        String sql = "select fmembers, fvalue from t_olap_cell where fcube = 'DS01_41' and fmembers like ?";
        // The pattern expects DataType before Version in fmembers, as in the keys used here, e.g.
        // "...;DataType=Budget;Entity=E01;...;Version=V01".
        try (DataSet ds = DB.queryDataSet("cells", OLAP, sql, new Object[]{"%DataType=" + dataType + ";%Version=" + version})) {
            for (Row row : ds) {
                // The regex drops ";DataType=…" and ";Version=…", so
                // "...;DataType=Budget;Entity=E01;Version=V01" and its V02 copy both become
                // "...;Entity=E01". Stripping zeros makes 7.00 and 7 both "7".
                cells.put(row.getString("fmembers").replaceAll(";(DataType|Version)=[^;]*", ""),
                        row.getBigDecimal("fvalue").stripTrailingZeros().toPlainString());
            }
        }
        return cells;
    }

    @Test
    void copyRunsPageByPageToSuccessAndTargetEqualsSource() throws Exception {
        Map<String, Object> done = run(HEAD + "'srcVersion':'V01','targetVersion':'V02'," + RANGE);
        // Status "2" with progress 100 is the finished, successful state.
        assertEquals("2", done.get("status"));
        assertEquals(100, done.get("progress"));
        assertEquals(5, cells("V01", "Budget").size());
        assertEquals(cells("V01", "Budget"), cells("V02", "Budget"));
        // pages of at most 2 cells (VERSION_COPY_DATA_CNT): A0101 (3 cells), then A0102 and A02
        try (DataSet ds = DB.queryDataSet("pages", OLAP, "select fpagemembers from t_eb_copyrecord_entity order by fpagemembers", null)) {
            // Rows come back in fpagemembers order, so each next() here is one page record.
            assertEquals("A0101", ds.next().getString("fpagemembers"));
            assertEquals("A0102,A02", ds.next().getString("fpagemembers"));
        }
    }

    @Test
    void olderListsCopyExactlyTheListedMembers() throws Exception {
        // The older request form lists entities, data types and periods instead of a conditionMap,
        // and closes the object itself.
        run(HEAD + "'srcVersion':'V01','targetVersion':'V02','entityNumbers':['E0101'],'datatypeNumbers':['Budget'],"
                + "'priodNumbers':['FY2024.M01']}");
        Map<String, String> v02 = cells("V02", "Budget");
        assertEquals(3, v02.size());
        // All three copied cells must be on E0101 and FY2024.M01, none from other members.
        assertTrue(v02.keySet().stream().allMatch(k -> k.contains("Entity=E0101") && k.contains("FY2024.M01")));
    }

    @Test
    void variationCopiesTheSourceMemberOntoTheTarget() throws Exception {
        // This request has no srcVersion or targetVersion: the src and tar maps move Version V01
        // to V02 and DataType Budget to Forecast, for entity E0101 only.
        run(HEAD + "'conditionMap':{'Entity':[{'number':'E0101'}],'BudgetPeriod':[{'number':'FY2024','range':'90'}]},"
                + "'variationInfoMap':{'tar':{'Version':{'number':'V02'},'DataType':{'number':'Forecast'}},"
                + "'src':{'Version':{'number':'V01'},'DataType':{'number':'Budget'}}}}");
        Map<String, String> source = cells("V01", "Budget");
        // E0102's cells lie outside the named entity, so they are removed before comparing with
        // the copied cells.
        source.keySet().removeIf(k -> k.contains("E0102"));
        assertEquals(source, cells("V02", "Forecast"));
        // Copied cells land under the tar members only, so V02 with Budget stays empty.
        assertTrue(cells("V02", "Budget").isEmpty());
    }

    @Test
    void aggregatedMetricsCopyAtLeavesOnly() throws Exception {
        // Amount is aggregated (sample), Price is not: at the parent E01 only Price's cell is copied
        String parent = "Account=A0101;AuditTrail=EntityInput;BudgetPeriod=FY2024.M01;ChangeType=CurrentPeriod;Currency=CNY;"
                + "DataType=Budget;Entity=E01;InternalCompany=ICNone;Metric=%s;Project=PJ0101;Version=V01";
        for (String metric : new String[]{"Amount", "Price"}) {
            // Two cells valued 7 are added at the parent E01, so the source has 7 cells, of which
            // 5 + 1 (Price) = 6 are expected in V02.
            DB.execute(OLAP, "insert into t_olap_cell values ('DS01_41', ?, 'FMONEY', 7)", String.format(parent, metric));
        }
        run(HEAD + "'srcVersion':'V01','targetVersion':'V02'," + RANGE);
        Map<String, String> v02 = cells("V02", "Budget");
        assertEquals(6, v02.size());
        assertTrue(v02.keySet().stream().anyMatch(k -> k.contains("Entity=E01;") && k.contains("Metric=Price")));
        assertFalse(v02.keySet().stream().anyMatch(k -> k.contains("Entity=E01;") && k.contains("Metric=Amount")));
    }

    @Test
    void lockedOrInvalidRequestsGiveTheCodesMessage() {
        // Each case sends one bad request: the locked target Actual, the same source and target,
        // unknown V09, an older-form request without periods, unknown E09 in a variation, and a
        // variation with only tar.
        assertEquals("方案范围内数据已被锁定，不允许进行复制。",
                submit(HEAD + "'srcVersion':'V01','targetVersion':'Actual'," + RANGE).getMessage());
        assertEquals("原版本和目标版本编码相同,请检查。", submit(HEAD + "'srcVersion':'V01','targetVersion':'V01'," + RANGE).getMessage());
        assertEquals("编码为V09的成员不存在。", submit(HEAD + "'srcVersion':'V01','targetVersion':'V09'," + RANGE).getMessage());
        assertEquals("传入的预期期间编码为空,请检查。",
                submit(HEAD + "'srcVersion':'V01','targetVersion':'V02','entityNumbers':['E0101'],'datatypeNumbers':['Budget']}").getMessage());
        assertEquals("编码为E09的成员不存在。", submit(HEAD + "'srcVersion':'V01','targetVersion':'V02','variationInfoMap':{"
                + "'tar':{'Entity':{'number':'E09'},'BudgetPeriod':{'number':'FY2024.M02'},'DataType':{'number':'Forecast'}},"
                + "'src':{'Entity':{'number':'E0101'},'BudgetPeriod':{'number':'FY2024.M01'},'DataType':{'number':'Budget'}}}}").getMessage());
        assertEquals("传入的差异信息为空,请检查。", submit(HEAD + "'srcVersion':'V01','targetVersion':'V02',"
                + "'variationInfoMap':{'tar':{'Project':{'number':'PJ0102'}}}," + RANGE).getMessage());
        // None of the refused requests may have written cells to V02 or Actual.
        assertTrue(cells("V02", "Budget").isEmpty() && cells("Actual", "Budget").isEmpty());
    }

    @Test
    void pollGivesProgressOfARunningCopyAndFailsForAnUnknownRecord() {
        // Record 29003 is expected to be a running copy in the sample data, polled without
        // submitting anything.
        Map<?, ?> running = (Map<?, ?>) service.getVersionExecuteProgress("M01", "29003").getData();
        assertEquals(37, running.get("progress"));
        assertEquals("执行中", running.get("msg"));
        assertEquals("暂无相关记录。", service.getVersionExecuteProgress("M01", "42").getMessage());
    }

    @Test
    void aFailedRunIsRecordedFailed() throws Exception {
        // Without the cell table the background run fails after the submit has been accepted, so
        // the failure shows only in the poll.
        DB.execute(OLAP, "drop table t_olap_cell");
        Map<String, Object> done = run(HEAD + "'srcVersion':'V01','targetVersion':'V02'," + RANGE);
        // Status "3" is the failed state; its message begins with the failure prefix.
        assertEquals("3", done.get("status"));
        assertTrue(((String) done.get("msg")).startsWith("版本复制执行失败："));
    }
}
