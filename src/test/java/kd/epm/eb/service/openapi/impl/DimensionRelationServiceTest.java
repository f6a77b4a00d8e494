/*
 * Drives DimensionRelationServiceImpl through run commands and directly: listing the enabled
 * schemes, querying allowed target members, and writing and deleting relation rows. The allowed
 * helper turns queryMember's result into a string, so members compare as printed lists. The write
 * and delete tests check their effect through allowed afterwards.
 */
package kd.epm.eb.service.openapi.impl;

import static kd.bos.host.TestPlatform.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * Relation schemes of M01 in the sample: REL01 Entity -> Project, REL02 BudgetPeriod -> Entity by region -> Account,
 * REL03 disabled and distributed by the group.
 */
class DimensionRelationServiceTest {

    /** The allowed members on the database of the last run. */
    private static String allowed(String dimNumber, String relations, String more) {
        // relations is a JSON array literal, and more is either empty or extra keys that start
        // with a comma.
        Map<String, Object> params = JSON.parseObject("{modelNumber:'M01',busModelNumber:'AunnalBudget',dimNumber:'"
                + dimNumber + "',relationNumbers:" + relations + more + "}");
        return new DimensionRelationServiceImpl().queryMember(params).toString();
    }

    @Test
    void queryRelationGivesTheEnabledSchemesOfTheModel() throws Exception {
        CustomApiResult<?> schemes = (CustomApiResult<?>) run("api", "bgmd/relation/queryRelation", "{modelNumber:'M01'}");
        // Only REL01 and REL02 come back; the disabled REL03 is left out.
        assertEquals("[REL01, REL02]", ((java.util.List<?>) schemes.getData()).stream()
                .map(s -> ((Map<?, ?>) s).get("number")).collect(Collectors.toList()).toString());
        assertEquals("体系“M09”不存在。",
                ((CustomApiResult<?>) run("api", "bgmd/relation/queryRelation", "{modelNumber:'M09'}")).getMessage());
    }

    @Test
    void queryMemberGivesTheTargetMembersOfThePrecedingMember() throws Exception {
        assertEquals("[PJ0101, PJ0102]", run("service", "DimensionRelationService", "queryMember", "{modelNumber:'M01',"
                + "busModelNumber:'AunnalBudget',dimNumber:'Project',relationNumbers:['REL01'],members:{Entity:'E0101'}}").toString());
    }

    @Test
    void relationRulesNarrowBySchemeDimensionsPeriodAndPropertyValues() throws Exception {
        run("service", "DimensionRelationService", "queryRelation", "{modelNumber:'M01'}");
        // REL01 has no Account: only REL02 narrows it, by the period; the region is a value of property REGION
        assertEquals("[A0101, A02]", allowed("Account", "['REL01','REL02']", ",periodNumber:'FY2024.M01'"));
        // Given the region value North as the Entity member, REL02 narrows Account from [A0101,
        // A02] to [A0101].
        assertEquals("[A0101]", allowed("Account", "['REL02']", ",periodNumber:'FY2024.M01',members:{Entity:'North'}"));
        // With neither period nor members given, every account of REL02 is allowed.
        assertEquals("[A0101, A0102, A02]", allowed("Account", "['REL02']", ""));
        // REL02 keys Entity by region, so the allowed entities are the region values North and
        // South.
        assertEquals("[North, South]", allowed("Entity", "['REL02']", ",periodNumber:'FY2024.M01'"));
        // E0102 is outside the business model's Entity view; an unknown member allows nothing
        assertEquals("[E0101]", allowed("Entity", "['REL01']", ""));
        assertEquals("[]", allowed("Project", "['REL01']", ",members:{Entity:'E09'}"));
        // A disabled scheme is refused rather than yielding an empty list.
        assertEquals("维度关系方案编码为空、不存在或者未启用。", assertThrows(KDBizException.class,
                () -> allowed("Project", "['REL03']", "")).getMessage());
    }

    @Test
    void writtenRowsAreAllowedAfterwardsAndBadRowsMarked() throws Exception {
        // The result is a JSON string. rowIndex starts at 0: row 1 has the unknown entity E09 and
        // row 2 has one column where two are expected. count is 1 while rows 0 and 3 carry no
        // mark, and row 3's pair E0101–PJ0101 was already allowed before the write.
        JSONObject result = JSON.parseObject((String) run("service", "DimensionRelationService", "writeMember",
                "{modelNumber:'M01',relationNumber:'REL01',dataList:[['E0101','PJ02'],['E09','PJ01'],['E01'],['E0101','PJ0101']]}"));
        assertEquals(1, result.get("count"));
        assertEquals("[1 维度Entity的成员E09不存在。, 2 列数与表头不一致。]", result.getJSONArray("errorMarkList").stream()
                .map(m -> ((Map<?, ?>) m).get("rowIndex") + " " + ((Map<?, ?>) m).get("message")).collect(Collectors.toList()).toString());
        // The new pair E0101–PJ02 from row 0 is allowed now.
        assertEquals("[PJ0101, PJ0102, PJ02]", allowed("Project", "['REL01']", ",members:{Entity:'E0101'}"));

        DimensionRelationServiceImpl service = new DimensionRelationServiceImpl();
        service.writeMember(JSON.parseObject("{modelNumber:'M01',relationNumber:'REL02',dataList:[['FY2024.M03','South','A0102']]}"));
        // The REL02 row is stored by member ids: its period row in fdimension1 = 1405 carries
        // 22112 in fdimension2.
        try (DataSet rows = DB.queryDataSet("t", null, "select fdimension2 from t_eb_dimmemberrelation where fdimension1 = 1405", null)) {
            assertEquals(22112L, rows.next().getLong("fdimension2"));
        }
        // Writing to the group-distributed REL03 writes nothing and returns count -1 with one mark
        // at row 0.
        assertEquals("{\"count\":-1,\"errorMarkList\":[{\"message\":\"集团下发维度关系方案，禁止修改。\",\"rowIndex\":0}]}",
                service.writeMember(JSON.parseObject("{modelNumber:'M01',relationNumber:'REL03',dataList:[['E01','A01']]}")));
    }

    @Test
    void deleteRemovesTheRowsOfTheFilter() throws Exception {
        assertEquals(1, run("service", "DimensionRelationService", "deleteMemberRelation", "{modelNumber:'M01',relationNumber:"
                + "'REL01',deleteFilter:\"[{dimFields:[{dimNumber:'Entity',memberNumber:'E0101'},{dimNumber:'Project',memberNumber:'PJ0101'}]}]\"}"));
        assertEquals("[PJ0102]", allowed("Project", "['REL01']", ",members:{Entity:'E0101'}"));
        DimensionRelationServiceImpl service = new DimensionRelationServiceImpl();
        assertEquals(1, service.deleteMemberRelation(JSON.parseObject("{modelNumber:'M01',relationNumber:'REL02',deleteFilter:"
                + "[{dimFields:[{dimNumber:'BudgetPeriod',memberNumber:'FY2024.M01'},{dimNumber:'Entity',memberNumber:'South'},"
                + "{dimNumber:'Account',memberNumber:'A02'}]}]}")));
        // After South–A02 is deleted for FY2024.M01, only North is left as an allowed entity for
        // that period.
        assertEquals("[North]", allowed("Entity", "['REL02']", ",periodNumber:'FY2024.M01'"));
        // An Entity value that is not a value of the region property is refused.
        assertEquals("属性值East不存在。", assertThrows(KDBizException.class, () -> service.deleteMemberRelation(JSON.parseObject(
                "{modelNumber:'M01',relationNumber:'REL02',deleteFilter:[{dimFields:[{dimNumber:'BudgetPeriod',memberNumber:'FY2024.M01'},"
                + "{dimNumber:'Entity',memberNumber:'East'},{dimNumber:'Account',memberNumber:'A02'}]}]}"))).getMessage());
    }
}
