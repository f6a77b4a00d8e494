/*
 * Checks the model cache against the sample data for model 1: dimension lookups, member trees and
 * their order, range expansion, business-model views, dataset dimension lists, and when a reload
 * becomes visible. The class starts the platform once, takes a freshly reloaded helper into a
 * static field, and then clears the thread's context, so most tests read that one helper directly.
 * The last test changes the database and restores both the row and the cache in its finally block.
 */
package kd.epm.eb.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.host.TestPlatform;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.enums.RangeEnum;

/** The model cache's rules on the sample model (id 1): member trees, ranges, views, datasets, reloads. */
class ModelCacheTest {
    private static IModelCacheHelper cache;

    @BeforeAll
    static void start() {
        TestPlatform.start();
        // The reload flag builds the helper from this database rather than handing out one built
        // earlier.
        cache = ModelCacheContext.getOrCreate(1L, true);
        // The field keeps the loaded helper while remove clears what getOrCreate bound, so the
        // reload test starts from an empty context.
        ModelCacheContext.remove();
    }

    /**
     * Keeps list order, so each assertion on numbers also checks the cache's sort order.
     */
    private static List<String> numbers(List<? extends BaseCache> list) {
        return list.stream().map(BaseCache::getNumber).collect(Collectors.toList());
    }

    @Test
    void memberTree() {
        // A lookup by number and a lookup by id return the same Dimension instance.
        assertSame(cache.getDimension("Entity"), cache.getDimension(11L));
        assertTrue(cache.getDimension("Entity").isPreset());
        assertFalse(cache.getDimension("Project").isPreset());
        assertTrue(cache.getModelobj().isModelByNewEB());
        Member e01 = cache.getMember("Entity", 0L, "E01");
        assertEquals(1102L, e01.getId());
        assertEquals(2, e01.getLevel());
        assertFalse(e01.isLeaf());
        assertEquals(Arrays.asList("E0101", "E0102"), numbers(e01.getChildren()));
        Member sales = cache.getMember("Entity", null, 1103L);
        assertEquals("E01", sales.getParentNumber());
        assertTrue(sales.isLeaf());
        assertNull(cache.getRootMember("Entity", null).getParent());
        Dimension entity = cache.getDimension("Entity");
        // getAllMemberSort walks the tree depth-first from the root: E01 and its children come
        // before E02. getLeafMembers keeps that order and drops the non-leaves.
        assertEquals(Arrays.asList("Entity", "E01", "E0101", "E0102", "E02"), numbers(entity.getAllMemberSort()));
        assertEquals(Arrays.asList("E0101", "E0102", "E02"), numbers(entity.getLeafMembers()));
        // An unknown member number or an unknown dimension gives null rather than an exception.
        assertNull(cache.getMember("Entity", 0L, "X"));
        assertNull(cache.getMember("NoDimension", 0L, "E01"));
    }

    @Test
    void ranges() {
        // ALL_DETAIL gives the leaves under a member, or the member itself when it is a leaf
        // (E02). CHILDREN gives direct children only. INCLUDE_ALL_CHILDREN gives the member plus
        // every descendant. ALL_CHILDREN from the root gives the 4 members without the root.
        assertEquals(Arrays.asList("E0101", "E0102", "E02"),
                numbers(cache.getMember("Entity", 0L, "Entity", RangeEnum.ALL_DETAIL.getIndex())));
        assertEquals(Collections.singletonList("E02"), numbers(cache.getMember("Entity", 0L, "E02", RangeEnum.ALL_DETAIL.getIndex())));
        assertEquals(Arrays.asList("E01", "E02"), numbers(cache.getMember("Entity", 0L, "Entity", RangeEnum.CHILDREN.getIndex())));
        assertEquals(Arrays.asList("E01", "E0101", "E0102"),
                numbers(cache.getMember("Entity", 0L, "E01", RangeEnum.INCLUDE_ALL_CHILDREN.getIndex())));
        assertEquals(4, cache.getMember("Entity", 0L, "Entity", RangeEnum.ALL_CHILDREN.getIndex()).size());
        assertEquals(Collections.singletonList("E01"), numbers(cache.getMember("Entity", 0L, "E01", RangeEnum.ONLY.getIndex())));
        // An unknown member with a range gives an empty list, not null.
        assertTrue(cache.getMember("Entity", 0L, "X", RangeEnum.ONLY.getIndex()).isEmpty());
        // getRangeByVal takes the index as a string; an unknown value gives null.
        assertSame(RangeEnum.ALL_DETAIL, RangeEnum.getRangeByVal(RangeEnum.ALL_DETAIL.getIndStr()));
        assertNull(RangeEnum.getRangeByVal("x"));
    }

    @Test
    void views() {
        Long viewId = cache.getViewByBusModelAndDimNumber(51L, "Entity");
        assertEquals(31L, viewId);
        // A view member has its own id (vid 3103) and carries the tree member's id (1103). The
        // view keeps E0101 but leaves out E0102, so E01's children in the view are E0101 alone.
        ViewMember sales = (ViewMember) cache.getMember("Entity", viewId, "E0101");
        assertEquals(3103L, sales.getVid());
        assertEquals(1103L, sales.getId());
        assertNull(cache.getMember("Entity", viewId, "E0102"));
        assertEquals(Collections.singletonList("E0101"), numbers(cache.getMember("Entity", viewId, "E01").getChildren()));
        assertEquals(Arrays.asList("Entity", "E01", "E0101"), numbers(cache.getMembers(viewId, "Entity")));
        assertEquals(3, cache.getDimension("Entity").getView(viewId).getAllMemberSort().size());
        // the business model reads Entity in its view only; a dimension it has no view of is read in its tree
        assertNull(cache.getMemberByAnyView(51L, "Entity", "E02"));
        assertEquals(1105L, cache.getMemberByAnyView("Entity", "E02").getId());
        assertEquals("A0101", cache.getMemberByAnyView(51L, "Account", 1203L).getNumber());
        assertNull(cache.getViewByBusModelAndDimNumber(51L, "Account"));
    }

    @Test
    void datasets() {
        // Dataset 41's dimensions, in their order; a business model's list matches that of its
        // dataset.
        assertEquals(Arrays.asList("Entity", "Account", "BudgetPeriod", "Version", "DataType", "AuditTrail", "ChangeType",
                "Currency", "Metric", "InternalCompany", "Project"), numbers(cache.getDimensionList(41L)));
        assertFalse(cache.getDimensionMap(41L).containsKey("Period"));
        assertEquals(numbers(cache.getDimensionList(41L)), numbers(cache.getDimensionListByBusModel(51L)));
        assertEquals(51L, cache.getBusModelByDataSet(41L));
        Map<String, Long> views = new LinkedHashMap<>();
        views.put("Entity", 31L);
        views.put("Project", 27041L);
        assertEquals(views, cache.getViewsByDataSet(41L));
        assertEquals(41L, cache.getMember("Account", 0L, "A0101").getDatasetId());
        assertNull(cache.getMember("Account", 0L, "A02").getDatasetId());
        // Dataset 99 has no dimensions of its own, but the Account tree still returns the root and
        // A02, the member with no dataset id.
        assertEquals(Arrays.asList("Account", "A02"), numbers(cache.getDimension("Account").getAllMembersByDataSetId(99L)));
        assertTrue(cache.getDimensionList(99L).isEmpty());
    }

    @Test
    void threadKeepsItsCacheUntilRemoveAndReloadReadsTheEntities() {
        // The row is inserted with SQL directly, so the cache only sees it after a reload.
        IModelCacheHelper before = ModelCacheContext.getOrCreate(1L);
        DB.execute(null, "insert into t_epm_userdefinedmembertree (fid, fnumber, fname, fmodelid, fdimensionid, fparentid,"
                + " flevel, fisleaf, fdseq) values (2406, 'PJ03', 'Project D', 1, 24, 2401, 2, '1', 3)");
        try {
            // Without the reload flag the same helper comes back and does not see PJ03.
            assertSame(before, ModelCacheContext.getOrCreate(1L));
            assertNull(before.getMember("Project", 0L, "PJ03"));
            IModelCacheHelper reloaded = ModelCacheContext.getOrCreate(1L, true);
            assertEquals(Arrays.asList("PJ01", "PJ02", "PJ03"), numbers(reloaded.getRootMember("Project", 0L).getChildren()));
            // After remove, getOrCreate still returns the reloaded helper. An unknown model id
            // gives null.
            ModelCacheContext.remove();
            assertSame(reloaded, ModelCacheContext.getOrCreate(1L));
            assertNull(ModelCacheContext.getOrCreate(999L));
        } finally {
            // Deleting the row and reloading leaves the cache matching the database for whatever
            // runs next.
            DB.execute(null, "delete from t_epm_userdefinedmembertree where fid = 2406");
            ModelCacheContext.getOrCreate(1L, true);
            ModelCacheContext.remove();
        }
    }
}
