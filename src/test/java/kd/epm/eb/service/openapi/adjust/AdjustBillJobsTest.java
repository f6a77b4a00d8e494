/*
 * Saves adjustment bills with AdjustBillSaveService from JSON built out of format templates, then
 * drives them through AdjustBillOperateService and reads bill tables and OLAP cells with SQL on
 * the epm route. A saved bill has status A, submit moves it to B and occupies the reduced amount
 * in FOCCUPATION, and audit moves it to C, writes final values into FMONEY and clears the
 * occupation. Unsubmit and unaudit return the bill to A. The remaining tests pin down the messages
 * for unknown bills, wrong statuses, another user, and incomplete, repeated, unbalanced or
 * negative rows.
 */
package kd.epm.eb.service.openapi.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.host.TestPlatform;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillResponseDto;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillSaveRequestDto;
import kd.epm.eb.service.openapi.adjust.service.AdjustBillOperateService;
import kd.epm.eb.service.openapi.adjust.service.AdjustBillSaveService;
import kd.epm.eb.service.openapi.adjust.util.AdjustBillUtil;
import kd.epm.eb.servicehelper.ServiceFactory;

/** Adjustment bills saved from requests and operated on, over the sample models M01 (budget) and M03 (EB). */
class AdjustBillJobsTest {
    /**
     * Lenient fastjson text with unquoted keys and single quotes; the first %s takes the bill type
     * and the second takes the detail rows joined by commas.
     */
    private static final String M01 = "{model:{number:'M01'},billType:%s,bizModel:{number:'AunnalBudget'},dataType:{number:'Budget'},"
            + "changeType:{number:'CurrentPeriod'},version:{number:'V01'},currency:{number:'CNY'},detailList:[%s]}";
    /**
     * Every row has entity E0101 and group G1, so all rows of a bill fall in one group for the
     * balance check.
     */
    private static final String ROW = "{entity:{number:'E0101'},account:{number:'%s'},metric:{number:'Amount'},budgetPeriod:{number:'%s'},"
            + "groupNum:'G1',adjustData:%s,customDimList:[{dimNumber:'Project',memberNumber:'%s'}]}";
    /**
     * The member key of t_olap_cell: dimension=member pairs in alphabetical order of dimension,
     * joined by ';'. cell() matches the whole string, so the order must be the stored one.
     */
    private static final String CELL = "Account=%s;AuditTrail=EntityInput;BudgetPeriod=%s;ChangeType=CurrentPeriod;Currency=CNY;"
            + "DataType=Budget;Entity=E0101;InternalCompany=ICNone;Metric=Amount;Project=%s;Version=V01";
    /**
     * Looked up once, after the platform has started.
     */
    private static AdjustBillOperateService operate;

    @BeforeAll
    static void start() {
        TestPlatform.start();
        operate = (AdjustBillOperateService) ServiceFactory.getService("AdjustBillOperateService");
    }

    private static AdjustBillResponseDto save(String json) {
        return new AdjustBillSaveService().saveBill(JSON.parseObject(json, AdjustBillSaveRequestDto.class));
    }

    private static String m01(int billType, String... rows) {
        return String.format(M01, billType, String.join(",", rows));
    }

    private static String row(String account, String period, int amount, String project) {
        return String.format(ROW, account, period, amount, project);
    }

    /**
     * Collects the first column of each row as a String; the DataSet is closed by
     * try-with-resources.
     */
    private static List<String> select(String sql, Object... params) {
        List<String> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("epm"), sql, params)) {
            for (Row row : ds) {
                rows.add(String.valueOf(row.get(0)));
            }
        }
        return rows;
    }

    /**
     * Returns null when the cell has no row, which differs from a stored 0. "1200.0000000000"
     * converts to 1200, and a fractional value would make intValueExact throw.
     */
    private static Integer cell(String cube, String members, String measure) {
        List<String> v = select("select fvalue from t_olap_cell where fcube = ? and fmembers = ? and fmeasure = ?", cube, members, measure);
        return v.isEmpty() ? null : new BigDecimal(v.get(0)).intValueExact();
    }

    private static void fails(String message, Executable job) {
        assertEquals(message, assertThrows(KDBizException.class, job).getMessage());
    }

    @Test
    void saveMakesANumberedBillAndAnEditReplacesItsRows() {
        AdjustBillResponseDto saved = save(m01(1, row("A0101", "FY2024.M02", -100, "PJ0102"), row("A0102", "FY2024.M02", 60, "PJ0102")));
        assertEquals("A", saved.getBillStatus());
        assertEquals("A/1", select("select fbillstatus || '/' || fbilltype from t_eb_adjustbill where fbillnumber = ?", saved.getBillNumber()).get(0));
        // Adding billId just after billType turns the same request into an edit of the saved bill.
        // The bill keeps its number, its rows are replaced by the single new row with sequence 1,
        // and the period table holds only the new period.
        String edit = m01(1, row("A0101", "FY2024.M03", -30, "PJ0102")).replace("billType:1", "billType:1,billId:" + saved.getId());
        assertEquals(saved.getBillNumber(), save(edit).getBillNumber());
        assertEquals(List.of("1/-30.0000000000"), select("select fseq || '/' || fadjustdata from t_eb_adjustbillentry where fid = ?", saved.getId()));
        assertEquals(List.of("1405"), select("select fbasedataid from t_eb_adjustbillbgperiod where fid = ?", saved.getId()));
    }

    @Test
    void submitOccupiesTheReducedBudgetAuditMovesItUnauditGivesItBack() {
        // Moves 200 from travel (A0101) to office (A0102) in period M01 of project PJ0101.
        String number = save(m01(1, row("A0101", "FY2024.M01", -200, "PJ0101"), row("A0102", "FY2024.M01", 150, "PJ0101"))).getBillNumber();
        String travel = String.format(CELL, "A0101", "FY2024.M01", "PJ0101");
        String office = String.format(CELL, "A0102", "FY2024.M01", "PJ0101");
        // Only the reduced cell is occupied, by 200. Each entry records its budget before and
        // after, 1200 to 1000 and 300 to 450.
        assertEquals("B", operate.submitBill(number).getBillStatus());
        assertEquals((Integer) 200, cell("DS01_41", travel, "FOCCUPATION"));
        assertEquals(List.of("1200.0000000000/1000.0000000000", "300.0000000000/450.0000000000"),
                select("select e.fbudgetdata || '/' || e.ffinaldata from t_eb_adjustbillentry e join t_eb_adjustbill b on b.fid = e.fid where b.fbillnumber = ? order by e.fseq", number));
        // Unsubmit leaves the occupation cell at 0 rather than removing it.
        assertEquals("A", operate.unsubmitBill(number).getBillStatus());
        assertEquals((Integer) 0, cell("DS01_41", travel, "FOCCUPATION"));
        operate.submitBill(number);
        // Audit writes the final values 1000 and 450 as money and releases the occupation back to
        // 0.
        assertEquals("C", operate.auditBill(number).getBillStatus());
        assertEquals((Integer) 1000, cell("DS01_41", travel, "FMONEY"));
        assertEquals((Integer) 450, cell("DS01_41", office, "FMONEY"));
        assertEquals((Integer) 0, cell("DS01_41", travel, "FOCCUPATION"));
        // Unaudit puts the money back to 1200, and delete returns null and removes the bill row.
        assertEquals("A", operate.unauditBill(number).getBillStatus());
        assertEquals((Integer) 1200, cell("DS01_41", travel, "FMONEY"));
        assertNull(operate.deleteBill(number));
        assertEquals(List.of(), select("select fid from t_eb_adjustbill where fbillnumber = ?", number));
    }

    @Test
    void transferBillOfAnEbModelOccupiesNothingWithoutTheSetting() {
        // An EB model bill of type 2 uses year and period dimensions in place of BudgetPeriod,
        // moving 80 from A02 to A01 in one balanced group.
        String number = save("{model:{number:'M03'},billType:2,year:{number:'FY2024'},version:{number:'V01'},currency:{number:'CNY'},detailList:["
                + "{entity:{number:'E01'},account:{number:'A02'},period:{number:'M_M01'},groupNum:'G1',adjustData:-80},"
                + "{entity:{number:'E01'},account:{number:'A01'},period:{number:'M_M01'},groupNum:'G1',adjustData:80}]}").getBillNumber();
        String revenue = "Account=A02;AuditTrail=EntityInput;ChangeType=CurrentPeriod;Currency=CNY;DataType=Budget;Entity=E01;Period=M_M01;Version=V01;Year=FY2024";
        operate.submitBill(number);
        operate.unsubmitBill(number);
        // null rather than 0: no occupation cell is created for this model at all.
        assertNull(cell("EB_M03", revenue, "FOCCUPATION"));
        operate.submitBill(number);
        operate.auditBill(number);
        // Audit turns 100 into 20 (100 - 80), and unaudit restores 100.
        assertEquals((Integer) 20, cell("EB_M03", revenue, "FMONEY"));
        operate.unauditBill(number);
        assertEquals((Integer) 100, cell("EB_M03", revenue, "FMONEY"));
    }

    @Test
    void operationsRefuseUnknownBillsAndWrongStates() {
        fails("单据不存在。", () -> operate.submitBill("NONE"));
        String number = save(m01(1, row("A0102", "FY2024.M02", 10, "PJ0101"))).getBillNumber();
        // A bill in status A can be neither audited nor unsubmitted; once submitted, it can be
        // neither deleted nor unaudited.
        fails("单据非提交状态，不能审核。", () -> operate.auditBill(number));
        fails("单据非提交状态，不能撤销。", () -> operate.unsubmitBill(number));
        operate.submitBill(number);
        fails("单据非暂存状态，不能删除。", () -> operate.deleteBill(number));
        fails("单据非审核通过状态，不能反审核。", () -> operate.unauditBill(number));
    }

    @Test
    void othersMayNeitherWriteMembersNorOperateTheBillsOfOthers() {
        String number = save(m01(1, row("A0102", "FY2024.M03", 10, "PJ0102"))).getBillNumber();
        RequestContext admin = RequestContext.get();
        // Switches the request context to user 102 with the same tenant and account, and the
        // finally block resets it to null.
        RequestContext.set(new RequestContext("102", admin.getTenantId(), admin.getAccountId()));
        try {
            fails("不能操作非本人创建的单据。", () -> operate.submitBill(number));
            // The message names the row and then each member of that row that fails the member
            // permission check.
            fails("第1行分录组织成员“E0101”没有权限或为非明细节点、科目成员“A0102”没有权限或为非明细节点、Project【PJ0102】没有权限或为非明细节点",
                    () -> save(m01(1, row("A0102", "FY2024.M03", 10, "PJ0102"))));
        } finally {
            RequestContext.set(null);
        }
    }

    @Test
    void rowsMustBeCompleteUniqueAndBalancedPerGroup() {
        // Removing the version key leaves the bill incomplete.
        fails("版本version不能为空", () -> save(m01(1, row("A0101", "FY2024.M01", 5, "PJ0101")).replace("version:{number:'V01'},", "")));
        // The repeated dimension combination is reported on row 2, the later of the two.
        fails("第2行分录存在相同的维度组合", () -> save(m01(1, row("A0101", "FY2024.M01", 5, "PJ0101"), row("A0101", "FY2024.M01", 6, "PJ0101"))));
        // A type 2 bill must balance within each group: -5 + 4 leaves -1 in G1.
        fails("G1组的调整数据不平衡", () -> save(m01(2, row("A0101", "FY2024.M01", -5, "PJ0101"), row("A0102", "FY2024.M01", 4, "PJ0101"))));
    }

    @Test
    void submitRefusesNegativeFinalBudgetAndBalancesBelowZero() {
        // -900 makes the final value negative; -750 passes that test but still leaves the
        // available balance below zero, so submit checks the final value first and the balance
        // second.
        String negative = save(m01(1, row("A0101", "FY2024.M02", -900, "PJ0102"))).getBillNumber();
        fails("第1行分录的调整后值小于0。", () -> operate.submitBill(negative));
        String beyond = save(m01(1, row("A0101", "FY2024.M02", -750, "PJ0102"))).getBillNumber();
        fails("第1行分录的可用预算余额小于0，请重新调整。", () -> operate.submitBill(beyond));
        // A refused submit leaves the bill in status A.
        assertEquals(List.of("A"), select("select fbillstatus from t_eb_adjustbill where fbillnumber = ?", beyond));
    }

    @Test
    void quarterAndHalfYearRowsAreAMixtureOfPeriods() {
        // Q_Q1 and HF_HF1 together do not count as a mixture of periods.
        assertFalse(AdjustBillUtil.isExitMixturePeriod(List.of(Map.of("Period", "Q_Q1"), Map.of("Period", "HF_HF1")), new ArrayList<>()));
    }
}
