/*
 * Covers three member services on model M01: PropertyValueService adding and renaming custom
 * property values, MemberUpdateNameImpl copying organisation names onto Entity members, and
 * AddMemberService creating members along with a missing parent. Each result is checked in the
 * database tables, in the model cache and in the returned strings or messages.
 */
package kd.epm.eb.service.openapi.impl;

import static kd.bos.host.TestPlatform.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostRunner;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.service.addMember.AddMemberServiceImpl;

/** Custom property values, member names from organisations and new members, on M01 of the sample. */
class MemberServicesTest {

    /**
     * Returns the first two columns of the first row joined by a space, so "East region 4" is name
     * and sequence.
     */
    private static String row(String sql) {
        try (DataSet rows = DB.queryDataSet("t", null, sql, null)) {
            Row row = rows.next();
            return row.get(0) + " " + row.get(1);
        }
    }

    /**
     * GRADE is a property of the Project dimension, and every other property used here belongs to
     * Entity.
     */
    private static Map<String, Object> value(String property, String number, String name) {
        return JSON.parseObject("{modelNumber:'M01',dimensionNumber:'" + (property.equals("GRADE") ? "Project" : "Entity")
                + "',propertyNumber:'" + property + "','number':'" + number + "','name':'" + name + "'}");
    }

    @Test
    void propertyValueIsAddedWithTheNextSequenceAndRenamed() throws Exception {
        assertEquals("add success", run("service", "PropertyValueService", "add",
                "{modelNumber:'M01',dimensionNumber:'Entity',propertyNumber:'REGION','number':'East','name':'East region'}"));
        // The sequence counts per property: East gets 4 under REGION, while G1 gets 2 under GRADE.
        assertEquals("East region 4", row("select fname, fdseq from t_eb_custompropertyvalue where fnumber = 'East'"));
        PropertyValueServiceImpl service = new PropertyValueServiceImpl();
        assertEquals("add success", service.add(value("GRADE", "G1", "Grade one")));
        assertEquals("Grade one 2", row("select fname, fdseq from t_eb_custompropertyvalue where fnumber = 'G1'"));
        // Update changes the name and keeps sequence 4.
        assertEquals("update success", service.update(value("REGION", "East", "Eastern region")));
        assertEquals("Eastern region 4", row("select fname, fdseq from t_eb_custompropertyvalue where fnumber = 'East'"));

        // Number uniqueness is checked on add and name uniqueness on update, and a number
        // containing '-' is refused.
        assertEquals("number is already exists", assertThrows(KDBizException.class,
                () -> service.add(value("REGION", "North", "Other"))).getMessage());
        assertEquals("name is already exists", assertThrows(KDBizException.class,
                () -> service.update(value("REGION", "East", "North region"))).getMessage());
        assertEquals("属性值编码只能包含半角数字和半角字母，请重新输入。", assertThrows(KDBizException.class,
                () -> service.add(value("REGION", "E-1", "Other"))).getMessage());
    }

    @Test
    void entityMembersTakeTheNamesOfTheirOrganisations() throws Exception {
        // The call command invokes the static get with the quoted log name and then updateName on
        // its result. The new name is visible in the model cache as soon as the call returns.
        assertEquals("{success=[E01, E0101], errors={}}", run("call", "MemberUpdateNameImpl", "get.updateName",
                "\"budget-api-log:\"", "{modelNumber:'M01',type:'adminOrg'}").toString());
        assertEquals("Head office group", ModelCacheContext.getOrCreate(1L).getMember("Entity", 0L, "E01").getName());
        Map<String, Object> result = MemberUpdateNameImpl.get(new LogStats("t")).updateName(
                JSON.parseObject("{modelNumber:'M01',type:'busOrg'}"));
        assertEquals("{success=[E02], errors={}}", result.toString());
        assertEquals("North branch", ModelCacheContext.getOrCreate(1L).getMember("Entity", 0L, "E02").getName());
        // Under planner, the costOrg update is refused for lack of rights.
        assertEquals("当前用户没有操作的权限。", assertThrows(KDBizException.class, () -> HostRunner.run("--data",
                "stubs/data/sample.sql", "--user", "planner", "call", "MemberUpdateNameImpl", "get.updateName", "\"t\"",
                "{modelNumber:'M01',type:'costOrg'}")).getMessage());
    }

    @Test
    void memberAndMissingParentLandInTheTreeCacheAndCube() throws Exception {
        // The missing parent PJ03 is created on the way: the member lands at level 3 with long
        // number Project!PJ03!PJ0301, in cube DS01_41 under PJ03, and in the cache with PJ03 as
        // parent.
        assertEquals("success", run("service", "IAddMemberService", "createMember", "{'number':'PJ0301','name':'Project E',"
                + "parentNumber:'PJ03',parentName:'Project group 3',modelNumber:'M01',dimensionNumber:'Project'}"));
        assertEquals("Project!PJ03!PJ0301 3", row("select flongnumber, flevel from t_epm_userdefinedmembertree where fnumber = 'PJ0301'"));
        assertEquals("PJ03 Project", row("select fparent, fdimension from t_olap_member where fcube = 'DS01_41' and fmember = 'PJ0301'"));
        assertEquals("PJ03", ModelCacheContext.getOrCreate(1L).getMember("Project", 0L, "PJ0301").getParentNumber());
        AddMemberServiceImpl service = new AddMemberServiceImpl();
        Map<String, String> map = JSON.parseObject("{'number':'PJ0201','name':'Project D',parentNumber:'PJ02',parentName:'x',"
                + "modelNumber:'M01',dimensionNumber:'Project'}", Map.class);
        assertEquals("success", service.createMember(map));
        // Adding PJ0201 under the existing PJ02 turns PJ02 into a non-leaf at level 2, and the
        // same request again returns "exist".
        assertEquals("0 2", row("select fisleaf, flevel from t_epm_userdefinedmembertree where fnumber = 'PJ02'"));
        assertEquals("exist", service.createMember(map));
        // a missing parent is made only under a well-formed number other than the member's
        map.put("number", "PJ0202");
        map.put("parentNumber", "PJ0202");
        assertEquals("fail", service.createMember(map));
        map.put("parentNumber", "-PJ");
        assertEquals("fail", service.createMember(map));
        // Neither failed attempt left a row: count 0 and max null.
        assertEquals("0 null", row("select count(*), max(fnumber) from t_epm_userdefinedmembertree where fnumber in ('PJ0202', '-PJ')"));
        map.put("number", "-PJ");
        // Each step breaks one more field while the earlier faults stay, so the answers show the
        // order of checks: parentName first, then model, then dimension, then number.
        assertEquals("number is not standard", service.createMember(map));
        map.put("dimensionNumber", "Nope");
        assertEquals("dimension error", service.createMember(map));
        map.put("modelNumber", "M09");
        assertEquals("model error", service.createMember(map));
        map.remove("parentName");
        assertEquals("need parentName", service.createMember(map));
    }
}
