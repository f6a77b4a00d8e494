/*
 * Exercises the OLAP layer on the sample cubes: saves go through the batch saver or the service
 * caller, and the read helper turns a query into a set of "members=value" strings. One test shows
 * that two saves of the same cell in one batch keep the later value, while saveByAdd adds to the
 * stored value. The other shows that a parent member has no cells until its dimension's tree is
 * synced to the cube, after which the parent reads as a sum.
 */
package kd.epm.eb.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.TestPlatform;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.eb.business.servicehelper.EbBatchSave;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.view.ViewMemberManager;

/** The OLAP layer's rules on the sample cubes: save set or add, select by member lists, parents as sums. */
class OlapLayerTest {
    /**
     * Member numbers in the order of dataset 41's dimensions, the order that the dims array below
     * repeats.
     */
    private static final String DS01_CELL = "E0101,A0101,FY2024.M01,V01,Budget,EntityInput,CurrentPeriod,CNY,Amount,ICNone,PJ0101";

    @BeforeAll
    static void start() {
        TestPlatform.start();
    }

    /** The cells read, as "member,member,...=value", for dimension=member|member|... pairs. */
    private static Set<String> read(long modelId, long datasetId, String... dimMembers) {
        Map<String, Set<String>> request = new LinkedHashMap<>();
        for (String dm : dimMembers) {
            String[] parts = dm.split("=");
            request.put(parts[0], new LinkedHashSet<>(Arrays.asList(parts[1].split("\\|"))));
        }
        return OlapCommService.getInstance().queryList(new QueryRequest(modelId, datasetId, request)).stream()
                .map(c -> String.join(",", c.getMemberMap().values()) + "=" + c.getValue()).collect(Collectors.toSet());
    }

    @Test
    void saveSetsOrAdds() {
        EbBatchSave save = EbOlapServiceHelper.getBatchSave();
        SaveCommandInfo info = new SaveCommandInfo();
        info.addDimensions("Entity", "Account", "BudgetPeriod");
        info.setMeasures(new String[]{"FMONEY"});
        save.open("EB_M02", info);
        Map<String, String> row = new LinkedHashMap<>();
        row.put("Entity", "E02");
        row.put("Account", "A02");
        row.put("BudgetPeriod", "FY2024.M02");
        row.put("FMONEY", "1");
        save.add(Arrays.asList("Entity", "Account", "BudgetPeriod"), new BgData(9501L, row), new BigDecimal("40"));
        // Both adds go to the same cell before a single flush; the read below shows that the later
        // value, 70, replaces 40 rather than adding to it.
        save.add(Arrays.asList("Entity", "Account", "BudgetPeriod"), new BgData(9501L, row), "70");
        save.flush();
        save.close();
        assertEquals(Collections.singleton("E02,A02,FY2024.M02=70"), read(9501L, 9501L, "Entity=E02", "Account=A02", "BudgetPeriod=FY2024.M02"));

        // saveByAdd adds to the stored value: 1200 in the sample data plus 25.5 reads back as
        // 1225.5.
        new OlapServiceCaller().saveByAdd(KDOlapRequestUtils.of(1L, 51L, 41L,
                Collections.singletonList(KDCell.of(DS01_CELL.split(","), new BigDecimal("25.5")))));
        String[] dims = {"Entity", "Account", "BudgetPeriod", "Version", "DataType", "AuditTrail", "ChangeType", "Currency",
                "Metric", "InternalCompany", "Project"};
        String[] members = DS01_CELL.split(",");
        String[] filters = new String[dims.length];
        for (int i = 0; i < dims.length; i++) {
            filters[i] = dims[i] + "=" + members[i];
        }
        assertEquals(Collections.singleton(DS01_CELL + "=1225.5"), read(1L, 41L, filters));
    }

    @Test
    void selectsByMemberListsAndReadsParentsAsSumsOnceTheCubeHasTheTree() {
        // Before the sync, asking for the parent Entity returns only the stored E01 cells.
        assertEquals(new LinkedHashSet<>(Arrays.asList("E01,A01,FY2024.M01=1000", "E01,A02,FY2024.M01=250")),
                read(9501L, 9501L, "Entity=E01|Entity", "Account=A01|A02", "BudgetPeriod=FY2024.M01"));
        // After the Entity tree is synced to model 9501's cube, Entity reads as the sum of its
        // children, for each period asked.
        ViewMemberManager.getInstance().syncOlapData(9501L, "Entity");
        assertEquals(new LinkedHashSet<>(Arrays.asList("E01,A01,FY2024.M01=1000", "Entity,A01,FY2024.M01=1000",
                "Entity,A01,FY2024.M02=300")), read(9501L, 9501L, "Entity=E01|Entity", "Account=A01", "BudgetPeriod=FY2024.M01|FY2024.M02"));
        OlapServiceCaller caller = new OlapServiceCaller();
        // existData is true for a project member with data (2403) and false for one without
        // (2405).
        assertTrue(caller.existData(1L, "Project", Collections.singleton(2403L)));
        assertFalse(caller.existData(1L, "Project", Collections.singleton(2405L)));
    }
}
