/*
 * Runs the cross-check service on two cells of dataset 41 against the checks with ids 30011 to
 * 30013, and compares which checks fail. check calls the implementation directly with the fixed
 * arguments 1, "submit", 0 and 101 and a page size. failures flattens a report into
 * 'number:failCount[Project=left/right, ...]' for each failing check, joined by spaces, so checks
 * that pass leave no text.
 */
package kd.epm.eb.service.examine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.bos.host.TestPlatform;
import kd.epm.eb.business.examinev2.domain.ExamineBo;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.request.ReportCheckRange;

/** Cross-checks on the sample's FY2024.M03/V02 cells of DS01 (E0101; PJ0101 and PJ0102). */
class ExamineMSServiceTest {
    /**
     * Parallel member lists in which position i of every list forms cell i. This gives (E0101,
     * FY2024.M03, V02, PJ0101) and the same cell with PJ0102.
     */
    private static final String CELLS = "\"Entity\":[\"E0101\",\"E0101\"],\"BudgetPeriod\":[\"FY2024.M03\",\"FY2024.M03\"],"
            + "\"Version\":[\"V02\",\"V02\"],\"Project\":[\"PJ0101\",\"PJ0102\"]";

    @BeforeAll
    static void start() {
        TestPlatform.start();
    }

    /**
     * A pageSize of 0 is passed wherever every failing cell is expected in the list.
     */
    private static ExamineCheckReport check(String range, int pageSize) {
        return new ExamineMSServiceImpl().check(1L, "submit", 0, 101L, JSON.parseObject(range, ReportCheckRange.class),
                JSON.parseArray("[{id:30011},{id:30012},{id:30013}]", ExamineBo.class), pageSize);
    }

    private static String failures(ExamineCheckReport report) {
        return report.getFailedChecks().stream().map(c -> c.getNumber() + ":" + c.getFailCount() + c.getCells().stream()
                .map(cell -> cell.getMembers().get("Project") + "=" + cell.getLeft() + "/" + cell.getRight())
                .collect(Collectors.toList())).collect(Collectors.joining(" "));
    }

    @Test
    void checkFromTheRunnerReportsFailingChecksWithBothSides() throws Exception {
        // Goes through the host runner with each argument as JSON text. With cartesian set and one
        // member per dimension except Project, it yields the same two cells as the paired lists.
        ExamineCheckReport report = (ExamineCheckReport) TestPlatform.run("service",
                "ExamineMSService", "check", "1", "\"submit\"", "0", "101", "{datasetId:41,templateId:30001,cartesian:true,"
                + "checkRangeList:[{Entity:['E0101'],BudgetPeriod:['FY2024.M03'],Version:['V02'],Project:['PJ0101','PJ0102']}]}",
                "[{id:30011},{id:30012},{id:30013}]", "10");
        assertEquals("RT01", report.getTemplateNumber());
        // EX01: A02 >= A0101 + A0102 fails on PJ0101 only; EX02: A0101 - A0102 < A02 holds
        assertEquals("EX01:1[PJ0101=900/1000] EX03:2[PJ0101=600/400, PJ0102=100/50]", failures(report));
    }

    @Test
    void rangeCellsArePairedUnlessCartesianAndKeptByDimensionRelations() {
        assertEquals("EX01:1[PJ0101=900/1000] EX03:2[PJ0101=600/400, PJ0102=100/50]", failures(check("{datasetId:41,"
                + "checkRangeList:[{" + CELLS + "}]}", 0)));
        // The dimension relation keeps only the PJ0102 cell, so EX01's PJ0101 failure drops out
        // and EX03 counts one failure.
        assertEquals("EX03:1[PJ0102=100/50]", failures(check("{datasetId:41,checkRangeList:[{" + CELLS + "}],"
                + "dimRelList:[{Project:'PJ0102',Entity:'E0101'}]}", 0)));
        // With a relation map that allows only Project PJ02, the report lists no failing check.
        assertEquals("", failures(check("{datasetId:41,cartesian:true,checkRangeList:[{" + CELLS + "}],"
                + "dimRelMap:{Project:['PJ02']}}", 0)));
        // Without cartesian, lists of different lengths cannot be paired and are refused.
        assertEquals("检查范围中各维度的成员个数不同。", assertThrows(KDBizException.class,
                () -> check("{datasetId:41,checkRangeList:[{Entity:['E0101'],Project:['PJ0101','PJ0102']}]}", 0)).getMessage());
        assertEquals("维度“Entity”中没有成员“E02”。", assertThrows(KDBizException.class,
                () -> check("{datasetId:41,checkRangeList:[{Entity:['E02']}]}", 0)).getMessage());
    }

    @Test
    void pageSizeListsTheFirstFailingCellsAndCountsAll() {
        // Page size 1 lists only the first failing cell of each check, while EX03's failCount
        // still counts both cells.
        assertEquals("EX01:1[PJ0101=900/1000] EX03:2[PJ0101=600/400]", failures(check("{datasetId:41,"
                + "checkRangeList:[{" + CELLS + "}]}", 1)));
    }

    @Test
    void anyOtherErrorBecomesTheServiceFailure() {
        // The null range and null checks make the call fail, and that failure comes back as a
        // KDBizException with the service-failure message.
        assertEquals("勾稽检查微服务调用失败。", assertThrows(KDBizException.class,
                () -> new ExamineMSServiceImpl().check(1L, "submit", 0, 101L, null, null, 10)).getMessage());
    }
}
