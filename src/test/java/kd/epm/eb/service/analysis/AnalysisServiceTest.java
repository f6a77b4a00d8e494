/*
 * Tests the analysis service, which lists budget models as databases, and datasets (or the model
 * itself) as cubes, and serves their dimensions, members, data and filter texts as JSON strings.
 * One service instance is shared after start. params parses lenient JSON into the request. data
 * extracts either the data field or "errorCode errorMsg", so success and failure compare as one
 * string. rows sorts data-set rows before comparing them. The mistakes test shows that bad input
 * comes back as an error code in the result, not as an exception.
 */
package kd.epm.eb.service.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.TestPlatform;
import kd.epm.eb.olap.service.view.ViewMemberManager;
import kd.epm.eb.servicehelper.ServiceFactory;

/** The analysis jobs on the sample: admin (101) manages M01 and may analyse M02, planner (102) reads Account A01, A0101. */
class AnalysisServiceTest {
    /**
     * Pins each dimension except Account to one member. The trailing %s takes the Account members
     * as an array literal. Its ten dimensions match the ten that getDimensionAndMeasureList
     * reports for cube 41.
     */
    private static final String DS01_FILTERS = "[{dimensionNumber:'Entity',memberNumbers:['E0101']},"
            + "{dimensionNumber:'BudgetPeriod',memberNumbers:['FY2024.M01']},{dimensionNumber:'Version',memberNumbers:['V01']},"
            + "{dimensionNumber:'DataType',memberNumbers:['Budget']},{dimensionNumber:'AuditTrail',memberNumbers:['EntityInput']},"
            + "{dimensionNumber:'ChangeType',memberNumbers:['CurrentPeriod']},{dimensionNumber:'Currency',memberNumbers:['CNY']},"
            + "{dimensionNumber:'InternalCompany',memberNumbers:['ICNone']},{dimensionNumber:'Project',memberNumbers:['PJ0101']},"
            + "{dimensionNumber:'Account',memberNumbers:%s}]";

    private static AnalysisService service;

    @BeforeAll
    static void start() {
        TestPlatform.start();
        service = (AnalysisService) ServiceFactory.getService("AnalysisService");
    }

    private static JSONObject params(String json) {
        return JSON.parseObject(json);
    }

    /** The result's data, or its error code and message. */
    private static String data(String result) {
        // OrderedField keeps keys in document order, so the text of "data" keeps the service's key
        // order. Comparisons such as number, name, id, parentId depend on that order.
        JSONObject r = JSON.parseObject(result, Feature.OrderedField);
        return r.containsKey("errorCode") ? r.getString("errorCode") + " " + r.getString("errorMsg") : r.getString("data");
    }

    /** The rows of a data set, which come in no set order, sorted. */
    private static String rows(String result) {
        // Rows are compared as strings in lexicographic order, so ["E01",1250] comes before
        // ["E02",300].
        return JSON.parseArray(data(result)).stream().map(Object::toString).sorted().collect(Collectors.joining(" "));
    }

    @Test
    void databasesAreTheModelsManagedOrWithTheAnalysisPermission() throws Exception {
        // Called through the host by service and method name, with a JSON string argument. It
        // returns the same shape as a direct call.
        String admin = (String) TestPlatform.run("service", "AnalysisService",
                "getDatabaseList", "{\"userId\":\"101\"}");
        // Admin 101 sees M01, which it manages, and M02, which it may analyse. Planner 102 sees
        // only M01.
        assertEquals("[{\"id\":\"1\",\"number\":\"M01\",\"name\":\"Sample budget model\"},"
                + "{\"id\":\"9501\",\"number\":\"M02\",\"name\":\"EB budget model\"}]", data(admin));
        assertEquals("[{\"id\":\"1\",\"number\":\"M01\",\"name\":\"Sample budget model\"}]",
                data(service.getDatabaseList(params("{userId:'102'}"))));
        // the version is the wall-clock time, comparable across nodes and restarts
        long version = JSON.parseObject(admin).getLongValue("lastUpdateVersion");
        // Allows one minute of difference between the version and the test's clock.
        assertTrue(Math.abs(System.currentTimeMillis() - version) < 60_000L);
    }

    @Test
    void cubesAreTheDatasetsOrTheEbModelItself() {
        // M01's cubes are its datasets (DS01, id 41). M02 lists itself as its only cube, under id
        // 9501. The planner, who may not analyse M02, gets SE2003.
        assertEquals("[{\"id\":\"41\",\"number\":\"DS01\",\"name\":\"Budget dataset\"}]",
                data(service.getCubeList(params("{userId:'101',databaseId:'1'}"))));
        assertEquals("[{\"id\":\"9501\",\"number\":\"M02\",\"name\":\"EB budget model\"}]",
                data(service.getCubeList(params("{userId:'101',databaseId:'9501'}"))));
        assertEquals("SE2003 当前用户没有当前体系的功能权限，请到基础服务中分配体系功能权限及数据权限。",
                data(service.getCubeList(params("{userId:'102',databaseId:'9501'}"))));
    }

    @Test
    void dimensionsWithoutMetricAndMeasuresOrTheMoneyField() {
        JSONObject dataset = JSON.parseObject(service.getDimensionAndMeasureList(params("{userId:'101',cubeId:'41'}")))
                .getJSONObject("data");
        // Dataset 41 lists ten dimensions, and the tenth has necessity RootRepresented. Its
        // measures come back in the order Amount, Money, Price, Quantity. The EB model's first
        // measure is FMONEY.
        assertEquals(10, dataset.getJSONArray("dimensions").size());
        assertEquals("RootRepresented", dataset.getJSONArray("dimensions").getJSONObject(9).getString("necessity"));
        assertEquals("[\"Amount\",\"Money\",\"Price\",\"Quantity\"]",
                JSON.toJSONString(dataset.getJSONArray("measures").stream().map(m -> ((JSONObject) m).get("number")).toArray()));
        JSONObject eb = JSON.parseObject(service.getDimensionAndMeasureList(params("{userId:'101',cubeId:'9501'}")));
        assertEquals("FMONEY", eb.getJSONObject("data").getJSONArray("measures").getJSONObject(0).getString("number"));
        // planner may not analyse M02: the error comes without the data
        JSONObject denied = JSON.parseObject(service.getDimensionAndMeasureList(params("{userId:'102',cubeId:'9501'}")));
        assertEquals("SE2003", denied.getString("errorCode"));
        assertNull(denied.get("data"));
    }

    @Test
    void membersOfOneLevelArePagedAndFilteredByReadPermission() {
        // Level 2 with page 2 and size 1 returns A02. totalPage 2 means level 2 holds two members,
        // and totalLevel 3 is the Account tree's depth. The planner's call, with no page or size
        // and level given as the string '2', returns A01 alone.
        JSONObject admin = JSON.parseObject(service.getDimensionMemberList(
                params("{userId:'101',cubeId:'41',dimensionId:'12',level:2,page:2,size:1}")));
        assertEquals(3, admin.getIntValue("totalLevel"));
        assertEquals(2, admin.getIntValue("totalPage"));
        assertEquals("A02", admin.getJSONArray("data").getJSONObject(0).getString("number"));
        assertEquals("[{\"number\":\"A01\",\"name\":\"Expenses\",\"id\":\"A01\",\"parentId\":\"Account\"}]",
                data(service.getDimensionMemberList(params("{userId:'102',cubeId:'41',dimensionId:'12',level:'2'}"))));
        // Entity is read in the business model's view, which holds E0101 alone at level 3
        assertEquals("[{\"number\":\"E0101\",\"name\":\"Sales dept\",\"id\":\"E0101\",\"parentId\":\"E01\"}]",
                data(service.getDimensionMemberList(params("{userId:'101',cubeId:'41',dimensionId:'11',level:3}"))));
        // a Metric member tells its data type: Amount is of currency, a number
        assertEquals("NUMBER", JSON.parseObject(service.getDimensionMemberList(params("{userId:'101',cubeId:'41',dimensionId:'21',"
                + "level:3}"))).getJSONArray("data").getJSONObject(0).getString("dataType"));
    }

    @Test
    void dataSetReadsTheCubeAtTheFiltersAndAtRootsElsewhere() {
        // Reads FMONEY per Entity, filtered to E01 and E02. Account and BudgetPeriod, which have
        // no filter, are synced for model 9501 before the read.
        String eb = "{userId:'101',cubeId:'9501',dimensionNumbers:'[\"Entity\"]',measureNumbers:'[\"FMONEY\"]',"
                + "filters:'[{dimensionNumber:\"Entity\",memberNumbers:[\"E01\",\"E02\"]}]'}";
        ViewMemberManager.getInstance().syncOlapData(9501L, "Account");
        ViewMemberManager.getInstance().syncOlapData(9501L, "BudgetPeriod");
        assertEquals("[\"E01\",1250] [\"E02\",300]", rows(service.getDataSet(params(eb))));
        // The filters value is wrapped in double quotes because DS01_FILTERS uses single quotes
        // inside it. The template is formatted twice: first the Account list into DS01_FILTERS,
        // then the user and filters into ds01.
        String ds01 = "{userId:'%s',cubeId:'41',dimensionNumbers:'[\"Account\"]',measureNumbers:'[\"Amount\"]',filters:\"%s\"}";
        assertEquals("[[\"A0101\",1200]]", data(service.getDataSet(params(String.format(ds01, "101",
                String.format(DS01_FILTERS, "['A0101']"))))));
        // planner reads no Entity member
        assertEquals("SE2403 当前用户没有Entity维度的E0101成员的数据读取权限，请到基础服务中配置维度成员的数据权限。",
                data(service.getDataSet(params(String.format(ds01, "102", String.format(DS01_FILTERS, "['A02']"))))));
    }

    @Test
    void filterTextShowsMembersInTheDisplayTypeWithTheirRange() {
        // A member with scope '50' gets the suffix shown. A member with scope '10' gets none.
        // NAME_AND_CODE prints name-number, and CODE prints the number alone.
        String selected = "[{dataMap:{number:'E01',name:'Head office',scope:'50'}},{dataMap:{number:'E02',name:'Branch',scope:'10'}}]";
        assertEquals("Head office-E01(成员及所有下级成员),Branch-E02", data(service.getDimensionFilterText(
                new JSONObject().fluentPut("displayType", "NAME_AND_CODE").fluentPut("selected", selected))));
        assertEquals("E01(成员及所有下级成员),E02", data(service.getDimensionFilterText(
                new JSONObject().fluentPut("displayType", "CODE").fluentPut("selected", selected))));
        // without a display type the members show by name
        assertEquals("Head office(成员及所有下级成员),Branch", data(service.getDimensionFilterText(
                new JSONObject().fluentPut("selected", selected))));
    }

    @Test
    void filterMembersAreExpandedByTheirRangesInTheDefaultView() {
        String selected = "[{dataMap:{number:'E01',scope:'50'}},{dataMap:{number:'Entity',scope:'20'}}]";
        // The string overload takes user, cube and dimension ids, matching the JSON overload's
        // userId, cubeId and dimensionId. The same selection expands to E01 and E0101 on dataset
        // 41, but to E01 and E02 on model 9501.
        assertEquals("[\"E01\",\"E0101\"]", data(service.getDimensionFilterMembers("v1", "101", "41", "11", 1, 10, selected)));
        assertEquals("[\"E01\",\"E02\"]", data(service.getDimensionFilterMembers("v1", "101", "9501", "9511", 1, 10, selected)));
    }

    @Test
    void mistakesComeBackAsErrorCodes() {
        // Each lookup failure has its own code: unknown user SE1002, model SE2002, cube SE2102,
        // dimension SE2202 and member SE2402, the last two quoting the value. An empty query
        // condition gives SE3001 on both filter calls.
        assertEquals("SE1002 不存在指定id的用户，请检查。", data(service.getDatabaseList(params("{userId:'999'}"))));
        assertEquals("SE2002 不存在指定id的预算体系，请检查。", data(service.getCubeList(params("{databaseId:'77'}"))));
        assertEquals("SE2102 不存在指定id的预算体系或者数据集，请检查。", data(service.getDimensionAndMeasureList(params("{cubeId:'77'}"))));
        assertEquals("SE2202 不存在指定参数(99)的预算维度，请检查。",
                data(service.getDimensionMemberList(params("{userId:'101',cubeId:'41',dimensionId:'99'}"))));
        assertEquals("SE2102 不存在指定id的预算体系或者数据集，请检查。", data(service.getDataSet(params(
                "{userId:'101',cubeId:'77',dimensionNumbers:'[\"Entity\"]',measureNumbers:'[]',filters:'[]'}"))));
        assertEquals("SE2402 不存在指定参数(A09)的维度成员，请检查。", data(service.getDataSet(params("{userId:'101',cubeId:'41',"
                + "dimensionNumbers:'[\"Account\"]',measureNumbers:'[\"Amount\"]',filters:'[{dimensionNumber:\"Account\",memberNumbers:[\"A09\"]}]'}"))));
        assertEquals("SE3001 查询条件不能为空，请检查。", data(service.getDimensionFilterText(params("{displayType:'CODE'}"))));
        assertEquals("SE3001 查询条件不能为空，请检查。",
                data(service.getDimensionFilterMembers(params("{userId:'101',cubeId:'41',dimensionId:'11'}"))));
    }
}
