/*
 * Checks the budget-control service's answers against the sample data, after starting the test
 * platform once and fetching the service from the service factory. The rows helper turns lenient
 * JSON into the member maps that the queries take. The balances helper flattens each result into a
 * "members budget/occupation/balance" string, so a whole answer compares as one list. The service
 * sits in a static field set by start, so every test depends on start having run first.
 */
package kd.epm.eb.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.exception.KDBizException;
import kd.bos.host.TestPlatform;
import kd.epm.eb.servicehelper.ServiceFactory;

/** The balances, control parameters and bill metadata of the budget-control service on the sample data. */
class BgControlServiceTest {
    /**
     * Shared by all tests and set once in start, before any test runs.
     */
    private static BgControlService service;

    @BeforeAll
    static void start() {
        TestPlatform.start();
        service = (BgControlService) ServiceFactory.getService("BgControlService");
    }

    /**
     * Accepts fastjson's lenient syntax (unquoted keys, single quotes). The returned maps are
     * mutable, and the service writes into them, as the AuditTrail check after queryMemBalance
     * shows.
     */
    private static List<Map<String, String>> rows(String json) {
        return JSON.parseObject(json, new TypeReference<List<Map<String, String>>>() { });
    }

    /** Each balance as "members budget/occupation/balance". */
    private static List<String> balances(String json) {
        // A member missing from a result prints as "null", as in the model 9501 case with no
        // Project. In every expected value, budget minus occupation gives the balance, e.g. 1200 -
        // 200 = 1000.
        return JSON.parseArray(json).stream().map(o -> {
            Map<String, Object> m = ((com.alibaba.fastjson.JSONObject) o).getInnerMap();
            return m.get("Entity") + "," + m.get("Account") + "," + m.get("BudgetPeriod") + "," + m.get("Project") + " "
                    + m.get("budget") + "/" + m.get("occupation") + "/" + m.get("balance");
        }).collect(Collectors.toList());
    }

    @Test
    void memberBalanceFillsDefaultsAndNamesUnknownMembers() {
        // The row has no AuditTrail key. After the call the same map holds EntityInput, so the
        // query fills defaults into the caller's row in place.
        List<Map<String, String>> rows = rows("[{Entity:'E0101',Account:'A0101',BudgetPeriod:'FY2024.M01',Project:'PJ0101',Version:'V01'}]");
        assertEquals(Arrays.asList("E0101,A0101,FY2024.M01,PJ0101 1200/200/1000"), balances(service.queryMemBalance(1L, rows)));
        assertEquals("EntityInput", rows.get(0).get("AuditTrail"));
        // Model 9501, queried without a Project member, still answers, with Project printed as
        // null.
        assertEquals(Arrays.asList("E01,A01,FY2024.M01,null 1000/400/600"),
                balances(service.queryMemBalance(9501L, rows("[{Entity:'E01',Account:'A01',BudgetPeriod:'FY2024.M01'}]"))));
        // The overload with a third argument (51L) rejects an unknown Entity member with a
        // KDBizException whose message names both the dimension and the member.
        assertEquals("维度Entity不存在维度成员E09。", assertThrows(KDBizException.class,
                () -> service.queryMemBalance(1L, rows("[{Entity:'E09'}]"), 51L)).getMessage());
    }

    @Test
    void periodTypesSumTheirMonthsAndParentsTheirLeaves() {
        // Period types "1" and "4" each give one result row. The first is the month FY2024.M02 at
        // 800/100/700. The second is the year FY2024 at 2000/300/1700, summed over its months.
        // Project PJ01 is a parent, so its figures come from its leaves.
        String json = service.queryBalance(1L, rows("[{Entity:'E0101',Account:'A0101',BudgetPeriod:'FY2024.M02',Project:'PJ01',Version:'V01'}]"),
                Arrays.asList("1", "4"));
        assertEquals(Arrays.asList("E0101,A0101,FY2024.M02,PJ01 800/100/700", "E0101,A0101,FY2024,PJ01 2000/300/1700"), balances(json));
    }

    @Test
    void centralizedSettingPoolsTheSubtreeUnlessQueriedWithout() {
        String row = "[{Entity:'E0102',Account:'A0101',BudgetPeriod:'FY2024.M01',Project:'PJ0101',Version:'V01'}]";
        // With the centralized setting, E0102's query reports at E01 with the pooled
        // 1700/200/1500. queryMemberBalance with true returns E0102's own 500/0/500 instead.
        assertEquals(Arrays.asList("E01,A0101,FY2024.M01,PJ0101 1700/200/1500"), balances(service.queryMemBalance(1L, rows(row))));
        assertEquals(Arrays.asList("E0102,A0101,FY2024.M01,PJ0101 500/0/500"), balances(service.queryMemberBalance(1L, rows(row), true)));
    }

    @Test
    void billBalanceComesFromItsRegisteredFields() {
        // A bill's balances are read at the members in its registered fields. The second row has
        // budget 0 and occupation 50, so its balance of -50 is returned as it is, not rejected.
        assertEquals(Arrays.asList("E0101,A0101,FY2024.M02,PJ0102 800/100/700", "E0101,A0102,FY2024.M02,PJ0101 0/50/-50"),
                balances(service.queryBalance("biz_expensebill", "24502")));
        // A raw map names its bill through entityNumber. Its org, bizdate and item resolve to E01,
        // FY2024.M01 (from 2024-01-05) and A01.
        Object json = service.queryBalanceWithMaps(JSON.parseObject("[{entityNumber:'biz_paybill',org:24003,bizdate:'2024-01-05',item:'A01',amount:50}]",
                new TypeReference<List<Map<String, Object>>>() { }));
        assertEquals(Arrays.asList("E01,A01,FY2024.M01,null 1000/400/600"), balances((String) json));
    }

    @Test
    void controlParametersOfOrgFallBackToEveryOrg() {
        // getControlParam returns four flags for org 24001. Org 0 is rejected as absent, with the
        // "orgUnitId is null." message.
        assertArrayEquals(new boolean[]{true, true, false, true}, service.getControlParam("biz_expensebill", 24001L));
        assertFalse(service.isShowBalance("biz_expensebill", 24002L));
        assertTrue(service.isControl("biz_expensebill", 24002L));
        assertEquals("orgUnitId is null.", assertThrows(KDBizException.class, () -> service.isControl("biz_expensebill", 0L)).getMessage());
    }

    @Test
    void billMetadataComesFromTheRegistration() {
        // checkOperation returns the registered operation numbers joined by commas. A bill with no
        // registration, such as bos_org, raises a KDBizException naming it.
        assertEquals("submit,audit", service.checkOperation("biz_expensebill"));
        assertTrue(service.getQueryField("biz_paybill").containsAll(Arrays.asList("id", "org", "bizdate", "amount", "item")));
        // The two registered bills differ in isSimpleField: true for biz_paybill, false for
        // biz_expensebill.
        assertTrue(service.isSimpleField("biz_paybill"));
        assertFalse(service.isSimpleField("biz_expensebill"));
        assertEquals("单据bos_org未注册预算控制。", assertThrows(KDBizException.class, () -> service.checkOperation("bos_org")).getMessage());
    }
}
