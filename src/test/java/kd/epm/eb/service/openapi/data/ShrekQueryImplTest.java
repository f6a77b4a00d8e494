/*
 * Runs ShrekQueryImpl with a model number, a dataset number and a filter map, rendering each
 * returned array with Arrays.toString. The first array is the dimension header, and each following
 * one holds member numbers with the value last. Unknown models and dimensions outside the dataset
 * end in KDBizException.
 */
package kd.epm.eb.service.openapi.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.bos.host.TestPlatform;
import kd.epm.eb.common.utils.LogStats;

/** The shrek query on the sample cubes: a dataset's cube through OlapCommService, the EB model's through the reader. */
class ShrekQueryImplTest {

    @BeforeAll
    static void start() {
        TestPlatform.start();
    }

    private static List<String> query(String json) {
        // The parsed JSONObject is copied into a plain HashMap before being passed as the query
        // parameters.
        Map<String, Object> params = new HashMap<>(JSON.parseObject(json));
        return ShrekQueryImpl.get(new LogStats("test")).query(params).stream().map(Arrays::toString).collect(Collectors.toList());
    }

    @Test
    void readsStoredCellsWithDimensionHeader() {
        // unfiltered Entity is widened to its view's members (E0102 is not one), Account to DS01's (A02 is not one)
        assertEquals(Arrays.asList("[Entity, Account, BudgetPeriod, Version, DataType, AuditTrail, ChangeType, Currency, Metric, InternalCompany, Project]",
                "[E0101, A0101, FY2024.M01, V01, Budget, EntityInput, CurrentPeriod, CNY, Amount, ICNone, PJ0101, 1200]",
                "[E0101, A0102, FY2024.M01, V01, Budget, EntityInput, CurrentPeriod, CNY, Amount, ICNone, PJ0101, 300]"),
                query("{modelNumber:'M01',datasetNumber:'DS01',shrekQueryData:{BudgetPeriod:['FY2024.M01']}}"));
        // With the EB model M02 the header has only its three dimensions, and filtering Entity to
        // E01 returns that entity's two accounts.
        assertEquals(Arrays.asList("[Entity, Account, BudgetPeriod]", "[E01, A01, FY2024.M01, 1000]", "[E01, A02, FY2024.M01, 250]"),
                query("{modelNumber:'M02',datasetNumber:'M02',shrekQueryData:{Entity:['E01']}}"));
        // An unknown model is refused, and so is a filter dimension the dataset does not have.
        assertEquals("体系“M09”不存在。", assertThrows(KDBizException.class,
                () -> query("{modelNumber:'M09',datasetNumber:'DS01',shrekQueryData:{}}")).getMessage());
        assertEquals("维度“Region”不在数据集中。", assertThrows(KDBizException.class,
                () -> query("{modelNumber:'M01',datasetNumber:'DS01',shrekQueryData:{Region:['R1']}}")).getMessage());
    }
}
