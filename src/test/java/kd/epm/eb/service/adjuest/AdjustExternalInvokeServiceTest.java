/*
 * Drives the adjustment service that other applications call, on model M28, restarting the test
 * platform before each test. bill loads project bills by id. transfer builds the parameter map: it
 * names the bill's entry collection and fields, sets the target project member, and uses
 * restoreData to pick the mode. value reads one scalar from the epm route. Results are checked
 * through OLAP cell values in cube EB_M28 (formatted via CELL), adjust-bill rows and log rows.
 */
package kd.epm.eb.service.adjuest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.host.TestPlatform;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.servicehelper.ServiceFactory;

/** The adjustments other applications call, on EB model M28 and its project bills PRJ-001 and PRJ-002. */
class AdjustExternalInvokeServiceTest {
    /**
     * The route for every direct read and write in these tests.
     */
    private static final DBRoute EPM = DBRoute.of("epm");
    /**
     * The three %s slots take Account, Period and Project, in that order. Every other member is
     * fixed, including Entity E0101, Version V01 and Year FY2024.
     */
    private static final String CELL = "select fvalue from t_olap_cell where fcube = 'EB_M28' and fmembers = 'Account=%s;AuditTrail=EntityInput;"
            + "ChangeType=CurrentPeriod;Currency=CNY;DataType=Budget;Entity=E0101;Period=%s;Project=%s;Version=V01;Year=FY2024'";
    /**
     * An instance field, reassigned in start before each test.
     */
    private IAdjustExternalInvokeService service;

    @BeforeEach
    void start() {
        TestPlatform.start();
        service = (IAdjustExternalInvokeService) ServiceFactory.getService("IAdjustExternalInvokeService");
    }

    private static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "biz_projectbill");
    }

    /**
     * The mode values seen in these tests: "0" returns balances, "1" submits, "2" audits and
     * posts, "3" reverses. The other keys map the service's roles to field names of the bill's
     * entryentity. new_dimmemNumber PJ0201 is the project that receives the amounts.
     */
    private static Map<String, Object> transfer(String operation) {
        Map<String, Object> map = new HashMap<>();
        map.putAll(JSON.parseObject("{\"new_dimmemNumber\":\"PJ0201\",\"new_dimmemName\":\"Project D\",\"userId\":\"101\","
                + "\"entrytityName\":\"entryentity\",\"budgetMoney\":\"amount\",\"budgetitem\":\"budgetitem\",\"proMemberIdKey\":\"project\","
                + "\"costOrgKey\":\"costorg\",\"ebMemberNumKey\":\"projectnum\",\"costPeriodKey\":\"costperiod\"}"));
        map.put("restoreData", operation);
        return map;
    }

    /**
     * The SQL always passes through String.format, so a literal percent sign in a like pattern
     * must be written %%. A BigDecimal loses its trailing zeros, so 700.00 compares as "700". With
     * no row, the result is null.
     */
    private static String value(String sql, Object... args) {
        try (DataSet ds = DB.queryDataSet("test", EPM, String.format(sql, args), null)) {
            Object v = ds.hasNext() ? ds.next().get(0) : null;
            return v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString() : v == null ? null : v.toString();
        }
    }

    @Test
    void projectTransferInEachMode() {
        // Mode "0" returns four balance entries, and the fourth is for the Project dimension.
        List<Object> balances = JSON.parseArray(service.adjustAudio(bill(28501), transfer("0")));
        assertEquals(4, balances.size());
        assertEquals("Project", ((Map<?, ?>) balances.get(3)).get("number"));
        // Mode "1" reports success, yet t_eb_adjustbill stays empty, so submitting stores no
        // adjust bill.
        assertEquals("提交成功", service.adjustAudio(bill(28501), transfer("1")));
        assertEquals("0", value("select count(*) from t_eb_adjustbill"));

        Map<String, Object> audit = transfer("2");
        // proRootKind supplies the parent PJ09 for the new member PJ0201, as the long number
        // Project!PJ09!PJ0201 confirms.
        DynamicObject kind = BusinessDataServiceHelper.newDynamicObject("epm_userdefinedmembertree");
        kind.set("number", "PJ09");
        kind.set("name", "New projects");
        audit.put("proRootKind", kind);
        Map<String, String> result = JSON.parseObject(service.adjustAudio(bill(28501), audit), Map.class);
        // one bill per account, org and period: A0101 gives PJ0101 300 and PJ0102 200 to PJ0201, A0102 gives 100
        assertEquals("[\"TJ-000001\",\"TJ-000002\"]", result.get("billNumbers"));
        assertEquals(5, JSON.parseArray(result.get("dimMessage")).size());
        assertEquals("5", value("select count(*) from t_eb_adjustbillentry"));
        assertEquals("Project!PJ09!PJ0201", value("select flongnumber from t_epm_userdefinedmembertree where fnumber = 'PJ0201'"));
        // Traced: PJ0101 at A0101 drops from 1000 to 700 after giving 300. PJ0201 receives 300 +
        // 200 = 500 at A0101 and 100 at A0102.
        assertEquals("700", value(CELL, "A0101", "M_M01", "PJ0101"));
        assertEquals("500", value(CELL, "A0101", "M_M01", "PJ0201"));
        assertEquals("100", value(CELL, "A0102", "M_M01", "PJ0201"));

        // Mode "3" restores PJ0101 to 1000 and PJ0201 to 0. The reversal's bills continue the
        // numbering, and TJ-000004 carries a reason that names PJ0201.
        service.adjustAudio(bill(28501), transfer("3"));
        assertEquals("1000", value(CELL, "A0101", "M_M01", "PJ0101"));
        assertEquals("0", value(CELL, "A0101", "M_M01", "PJ0201"));
        assertEquals("立项单反审核调剂PJ0201。", value("select fadjustreason from t_eb_adjustbill where fbillnumber = 'TJ-000004'"));
        // each call logs its input; Submit, Audit and Auditee log their bill lists too
        assertEquals("7", value("select count(*) from t_eb_adjustimpllog where folddimmemberid = 'PRJ-001'"));
    }

    @Test
    void entriesOfAnotherPeriodMakeTheirOwnBill() {
        // Copies PJ0102's M_M01 cells to M_M02, so an entry moved to February still has budget to
        // give.
        DB.execute(EPM, "insert into t_olap_cell (fcube, fmembers, fmeasure, fvalue) select fcube, replace(fmembers, 'M_M01', 'M_M02'),"
                + " fmeasure, fvalue from t_olap_cell where fcube = 'EB_M28' and fmembers like '%Period=M_M01;Project=PJ0102%'");
        DynamicObject bill = bill(28501);
        // Moving entry 1's cost period into February gives three bills instead of two. In M_M02,
        // PJ0102 ends at 400 and PJ0201 receives 200.
        bill.getDynamicObjectCollection("entryentity").get(1).set("costperiod", java.sql.Date.valueOf("2024-02-20"));
        Map<String, String> result = JSON.parseObject(service.adjustAudio(bill, transfer("2")), Map.class);
        assertEquals(3, JSON.parseArray(result.get("billNumbers")).size());
        assertEquals("400", value(CELL, "A0101", "M_M02", "PJ0102"));
        assertEquals("200", value(CELL, "A0101", "M_M02", "PJ0201"));
    }

    @Test
    void datasetModelTransferPostsToTheAccountsDataset() {
        Map<String, Object> audit = transfer("2");
        audit.put("new_dimmemNumber", "PJ03");
        // A dataset-model bill: TJ-000001 records dataset 41 and business model 51. The amounts
        // land in cube DS01_41, keyed by BudgetPeriod, where PJ03 gets 300 and PJ0101 falls to
        // 900.
        Map<String, String> result = JSON.parseObject(service.adjustAudio(BusinessDataServiceHelper.loadSingle(28503L, "biz_prjbudgetbill"), audit), Map.class);
        assertEquals("[\"TJ-000001\",\"TJ-000002\"]", result.get("billNumbers"));
        assertEquals("41/51", value("select fdataset || '/' || fbizmodel from t_eb_adjustbill where fbillnumber = 'TJ-000001'"));
        // %% becomes a single % once value formats the SQL.
        assertEquals("300", value("select fvalue from t_olap_cell where fcube = 'DS01_41' and fmembers like '%%BudgetPeriod=FY2024.M01;%%Project=PJ03;Version=V01'"));
        assertEquals("900", value("select fvalue from t_olap_cell where fcube = 'DS01_41' and fmembers like 'Account=A0101;%%BudgetPeriod=FY2024.M01;%%Entity=E0101;%%Project=PJ0101;Version=V01'"));
    }

    @Test
    void adjustmentDrivenByABillField() {
        Map<String, Object> field = new HashMap<>();
        // The key is spelled "filed" here, and its value is the bill field path
        // entryentity.amount.
        field.put("filed", "entryentity.amount");
        // Without parameter BG004, the returned rows carry AuditTrail ATTotal. PJ0101 at A0101
        // goes from 1000 to 1300. The stored bill has type '1' and number TZ-000001, with three
        // entries.
        List<Map<String, String>> rows = (List) JSON.parseArray(service.adjust(bill(28501), field));
        assertEquals(3, rows.size());
        assertEquals("ATTotal", rows.get(0).get("AuditTrail"));
        assertEquals("1300", value(CELL, "A0101", "M_M01", "PJ0101"));
        assertEquals("TZ-000001/3", value("select b.fbillnumber || '/' || count(*) from t_eb_adjustbill b join t_eb_adjustbillentry e"
                + " on e.fid = b.fid where b.fbilltype = '1' group by b.fbillnumber"));

        // Bill 28502 asks for more than the balance. The message ends by naming Project_PJ0101,
        // and the bill count stays at 1, so the failed call stores no bill.
        KDBizException shortage = assertThrows(KDBizException.class, () -> service.adjust(bill(28502), field));
        assertTrue(shortage.getMessage().endsWith("Project_PJ0101的预算余额不足。"), shortage.getMessage());
        assertEquals("1", value("select count(*) from t_eb_adjustbill"));

        // the balances are read at the audit-trail member that model parameter BG004 names
        DB.execute(EPM, "insert into t_eb_param (fid, fmodel, fnumber, fvalue) values (1, 28001, 'BG004', '{\"adjust_show\":28163}')");
        // With BG004 set, the same call returns rows at EntityInput instead of ATTotal.
        rows = (List) JSON.parseArray(service.adjust(bill(28501), field));
        assertEquals("EntityInput", rows.get(0).get("AuditTrail"));
    }

    @Test
    void adjustmentTakesLeafMembersOnly() {
        DynamicObject bill = bill(28501);
        // Entry 0's budget item becomes account 28112, which the error reports as A01. adjust
        // refuses it with a KDBizException because A01 is not a leaf.
        bill.getDynamicObjectCollection("entryentity").get(0).set("budgetitem", BusinessDataServiceHelper.loadSingle(28112L, "epm_accountmembertree"));
        Map<String, Object> field = new HashMap<>();
        field.put("filed", "entryentity.amount");
        KDBizException e = assertThrows(KDBizException.class, () -> service.adjust(bill, field));
        assertEquals("维度Account不存在或者该维度成员不是明细节点A01。", e.getMessage());
    }

    @Test
    void memberCreation() {
        // After creatMem returns "success", the new member appears with one id in the epm tree
        // (long number Project!PJ01!PJ0103), in the bcm tree under parent 28192, in view 28031
        // under 28196, and in EB_M28's OLAP members under PJ01.
        assertEquals("success", service.creatMem(JSON.parseObject("{\"modelNumber\":\"M28\",\"dimNumber\":\"Project\","
                + "\"dimMemNumber\":\"PJ0103\",\"dimMemName\":\"Project E\",\"parentNumber\":\"PJ01\"}")));
        String id = value("select fid from t_epm_userdefinedmembertree where flongnumber = 'Project!PJ01!PJ0103'");
        assertEquals(id, value("select fid from t_bcm_userdefinedmembertree where fnumber = 'PJ0103' and fparent = 28192"));
        assertEquals("28196", value("select fparentid from t_eb_viewmember where fmemberid = %s and fviewid = 28031", id));
        assertEquals("PJ01", value("select fparent from t_olap_member where fcube = 'EB_M28' and fmember = 'PJ0103'"));

        // These failures come back as return values, not exceptions: a parent (PJ0101) that
        // already holds data, and a dimension number that does not exist.
        assertEquals("父节点存在数据，不能创建下级。", service.creatMem(JSON.parseObject("{\"modelNumber\":\"M28\",\"dimNumber\":\"Project\","
                + "\"dimMemNumber\":\"PJ0104\",\"dimMemName\":\"Project F\",\"parentNumber\":\"PJ0101\"}")));
        assertEquals("传入的维度编码在体系中不存在，请检查。", service.creatMem(JSON.parseObject("{\"modelNumber\":\"M28\","
                + "\"dimNumber\":\"Projects\",\"dimMemNumber\":\"PJ0104\",\"dimMemName\":\"Project F\"}")));
    }

    @Test
    void transferBillDeletion() {
        // deleteAdjust removes the bill and its entries. A second call with the same number
        // returns a failed result carrying a message instead of throwing.
        service.adjustAudio(bill(28501), transfer("2"));
        assertTrue(service.deleteAdjust("TJ-000001").getSuccess());
        assertEquals("0", value("select count(*) from t_eb_adjustbillentry e join t_eb_adjustbill b on b.fid = e.fid"
                + " where b.fbillnumber = 'TJ-000001'"));
        assertEquals("删除失败，调剂单的单据编码不存在或者已经被删除，请检查。", service.deleteAdjust("TJ-000001").getMessage());
    }
}
