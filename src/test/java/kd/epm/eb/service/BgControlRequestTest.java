/*
 * Drives the budget-control service with the sample expense bills and checks the balance of
 * E0101's January budget after each step. Each test restarts the platform on a new database, so
 * every test begins at a balance of 1000 for A0101 (1200 less the 200 that EXP-001 holds).
 * Requests take budget, beyond-balance requests are refused or recorded according to the entity's
 * setting, returns, closes, red flushes and rollbacks give budget back, and isBeyond and
 * preDeductBudget check without recording.
 */
package kd.epm.eb.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.TestPlatform;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.servicehelper.ServiceFactory;

/** Bills requesting, returning, closing and releasing budget through the budget-control service, on the sample data. */
class BgControlRequestTest {
    private static final String BILL = "biz_expensebill";
    private BgControlServiceImpl service;

    @BeforeEach
    void start() {
        // A fresh database for each test keeps the records one test makes from changing the next
        // test's balances.
        TestPlatform.start();
        service = (BgControlServiceImpl) ServiceFactory.getService("BgControlService");
    }

    private static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, BILL);
    }

    /** The balance of E0101's January budget of the account on project PJ0101 (A0101: 1200, of which EXP-001 holds 200). */
    private String balance(String account) {
        // fastjson accepts the single-quoted, unquoted-key form; the service gets one row of
        // dimension-to-member pairs and answers with a JSON array.
        String row = "[{Entity:'E0101',Account:'" + account + "',BudgetPeriod:'FY2024.M01',Project:'PJ0101',Version:'V01'}]";
        return JSON.parseArray(service.queryMemBalance(1L, JSON.parseObject(row, List.class))).getJSONObject(0).getString("balance");
    }

    private String result(Object result) {
        return ((IControlResult) result).getResult().getNumber();
    }

    @Test
    void billsTakeBudgetUntilOneGoesPastTheBalance() {
        // 25001 takes 600 (1000 to 400) and 25002 takes 300 (to 100). The call with the extra true
        // argument returns the result as a JSON string instead of an object.
        assertEquals("success", result(service.requestBudget(BILL, "25001", "submit")));
        assertEquals("400", balance("A0101"));
        assertEquals("{\"number\":\"success\",\"alias\":\"通过\"}", service.requestBudget(BILL, "25002", "submit", true));
        assertEquals("100", balance("A0101"));
        // 25003 asks for 200 against 100: the result is beyond with cause BYOND, and the balance
        // stays at 100.
        IControlResult beyond = (IControlResult) service.requestBudget(BILL, "25003", "submit");
        assertEquals("beyond", beyond.getResult().getNumber());
        assertEquals("BYOND", beyond.getCause().get(0).getCause().name());
        assertEquals("100", balance("A0101"));
        // E02's setting lets a bill go past its balance: recorded, with a PERMIT cause
        assertEquals("beyond", result(service.requestBudget1(bill(25004), "submit", "24501")));
        // An unknown bill id throws, and the message names the bill type and the id.
        assertEquals("单据biz_expensebill不存在：99999。",
                assertThrows(KDBizException.class, () -> service.requestBudget(BILL, "99999", "submit")).getMessage());
    }

    @Test
    void returnCloseReopenAndReleaseGiveBudgetBack() {
        // 25001 takes 600 and is then released to 25012: A0101 stays at 400 while A0102 falls to
        // 300.
        service.specialBudget(bill(25001), "submit");
        service.releaseBudget(BILL, "25001", "25012");
        assertEquals(Arrays.asList("400", "300"), Arrays.asList(balance("A0101"), balance("A0102")));
        // Closing with an empty operation changes nothing; closing with "close" gives the 600 back
        // (1000), and reopening takes it again (400).
        service.closeBudget(BILL, "25001", "");
        assertEquals("400", balance("A0101"));
        service.closeBudget(BILL, "25001", "close");
        assertEquals("1000", balance("A0101"));
        service.reopenBudget(BILL, "25001", null);
        assertEquals("400", balance("A0101"));
        service.pluginClose(BILL, "25001");
        service.returnBudget(BILL, "25001", "unsubmit");
        service.reopenBudget(BILL, "25001", "submit");
        assertEquals("1000", balance("A0101"));
        // After the return and the reopen the balance is back to 1000; the red flush of 25002 adds
        // its 300 (1300).
        service.negativeBudget(BILL, "25002", "redflush");
        assertEquals("1300", balance("A0101"));
    }

    @Test
    void rollbackLeavesTheBalanceAsBeforeAndSuccessMakesRecordsFinal() {
        // Both requests are tagged with trace id R1. A rollback with R2 matches neither and leaves
        // 400; the rollback with R1 gives both back (1000).
        TraceIdUtil.set("R1");
        service.requestBudget(BILL, "25001", "submit");
        service.requestBudget(BILL, "24501", "audit");
        assertEquals("400", balance("A0101"));
        service.budgetRollBack(BILL, Collections.singleton("24501"), "R2");
        service.budgetRollBack(BILL, new HashSet<>(Arrays.asList("24501", "25001")), "R1");
        assertEquals("1000", balance("A0101"));
        TraceIdUtil.set("R3");
        service.requestBudget(BILL, "24501", "audit");
        service.requestBudget(BILL, "25002", "submit");
        // Once marked successful, the records of 24501 and 25002 survive the rollback, so 25002's
        // 300 stays taken (700).
        service.requestSuccess(BILL, Collections.singleton("24501"), "R3");
        service.requestSuccess(BILL, Collections.singleton("25002"));
        service.budgetRollBack(BILL, new HashSet<>(Arrays.asList("24501", "25002")));
        assertEquals("700", balance("A0101"));
    }

    @Test
    void isBeyondGivesTheFirstBillPastItsBalanceWithoutRecording() {
        service.requestBudget(BILL, "25001", "submit");
        service.requestBudget(BILL, "25002", "submit");
        // a bill is checked as if its own records were given back
        assertNull(service.isBeyond(new DynamicObject[]{bill(25001), bill(24501)}, "submit"));
        // At 100 left, 25003's 200 is the first request past the balance; with 25004 first,
        // canBeyond comes back true.
        JSONObject beyond = service.isBeyond(new DynamicObject[]{bill(25002), bill(25003)}, "submit");
        assertEquals("false", beyond.getString("canBeyond"));
        assertEquals("单据biz_expensebill预算不足：[E0101,A0101,FY2024.M01,V01,Budget,EntityInput,CNY,Amount,PJ0101]余额100，申请200。",
                beyond.getString("message"));
        assertEquals("true", service.isBeyond(new DynamicObject[]{bill(25004), bill(25003)}, "submit").getString("canBeyond"));
        // preDeductBudget reports the amount against the balance (200 against 100) without
        // recording, so the balance stays at 100.
        List<Map<String, Object>> rows = service.preDeductBudget(bill(25003), "submit");
        assertEquals("200/100", rows.get(0).get("amount") + "/" + rows.get(0).get("balance"));
        assertEquals("100", balance("A0101"));
    }

    @Test
    void pluginOperationsGiveTheirWarningFlags() {
        // pluginOccupation takes 25001's 600 and flags control only. After 25002 takes 300, 25003
        // is flagged beyond. Returning 25001 gives the 600 back, from 100 to 700.
        assertEquals(Map.of("control", true, "beyond", false), service.pluginOccupation(bill(25001)));
        service.requestBudget(BILL, "25002", "submit");
        assertEquals(Map.of("control", true, "beyond", true), service.pluginExecute(bill(25003)));
        service.pluginReturn(BILL, "25001");
        assertEquals("700", balance("A0101"));
    }
}
