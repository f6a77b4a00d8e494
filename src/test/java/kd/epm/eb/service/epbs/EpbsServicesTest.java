/*
 * Calls the basic-services implementation and its data-integration SPI directly, plus one service
 * through the host runner, on the sample model 1 with dataset 41 and business model 51. Most
 * service calls return an EpbsOperationResult that carries data and a message. rows reads tables
 * afterwards to confirm side effects such as deleted cube cells or a stored task. check sets the
 * calling user in the global RequestContext before each SPI row check, so the user is in place
 * when checkData runs.
 */
package kd.epm.eb.service.epbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Platform;
import kd.bos.host.TestPlatform;
import kd.epm.epbs.business.di.spi.CheckListEnum;
import kd.epm.epbs.business.mservice.bean.CleanDataContext;
import kd.epm.epbs.business.openapi.DimQueryParamApi;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;

/** The basic services' calls on the sample model M01 (dataset DS01, business model AunnalBudget). */
class EpbsServicesTest {
    /**
     * The checks handed to checkData on every row, in this order.
     */
    private static final CheckListEnum[] CHECKS = {CheckListEnum.OrgWritePermission, CheckListEnum.DataLock};
    private final EpbsBizMsServiceImpl service = new EpbsBizMsServiceImpl();
    private final DIEbSpiServiceImpl spi = new DIEbSpiServiceImpl();

    @BeforeAll
    static void start() {
        TestPlatform.start();
    }

    /**
     * Appends the first column of every row followed by ';'. One row reads "value;", and no rows
     * read "".
     */
    private static String rows(String sql) {
        StringBuilder text = new StringBuilder();
        try (DataSet ds = DB.queryDataSet("rows", DBRoute.of("epm"), sql, null)) {
            ds.forEach(row -> text.append(row.get(0)).append(';'));
        }
        return text.toString();
    }

    /**
     * Checks one fully specified cell of model 1 and dataset 41, with only user, version and
     * project varying. The project is spliced in raw, so "null" becomes a JSON null. Returns the
     * message half of the result pair, which is empty when every check passes.
     */
    private String check(String user, String version, String project) {
        RequestContext.setGlobal(new RequestContext(user, Platform.TENANT, Platform.ACCOUNT));
        Map<String, Object> row = JSON.parseObject("{Entity:'E0101',Account:'A0101',BudgetPeriod:'FY2024.M01',DataType:"
                + "'Budget',AuditTrail:'EntityInput',ChangeType:'CurrentPeriod',Currency:'CNY',Metric:'Amount',"
                + "InternalCompany:'ICNone',Version:'" + version + "',Project:" + project + "}");
        return spi.checkData(1L, 41L, "M01", row, CHECKS).getSecond();
    }

    @Test
    void modelPermissionJoinsGrantedManagedAndRoleModels() throws Exception {
        // The same user and entity get two models for one permission item and none for the other.
        assertEquals("[1, 9501]", TestPlatform.run("--user", "planner", "service",
                "EpbsBizCommonMsService", "queryModelPerm", "{data:{userId:102L,entityNum:'eb_reportquery_new',"
                        + "permItemId:'47150e89000000ac'}}").toString());
        assertEquals("[]", TestPlatform.run("--user", "planner", "service",
                "EpbsBizCommonMsService", "queryModelPerm", "{data:{userId:102L,entityNum:'eb_reportquery_new',"
                        + "permItemId:'4730fc9f000004ae'}}").toString());
        // the models are those of the user asked about, not of the calling admin, who manages M01 and holds the item
        assertEquals("[]", TestPlatform.run("--user", "admin", "service",
                "EpbsBizCommonMsService", "queryModelPerm", "{data:{userId:20001L,entityNum:'eb_reportquery_new',"
                        + "permItemId:'4730fc9f000004ae'}}").toString());
    }

    @Test
    void dimensionsMembersAndInfoOfModelsAndDatasets() {
        Map<Long, Map<String, Object>> dims = service.getAllDimenNumberByModel(1L, 41L).getData();
        // The map is keyed by dimension id, so get(11L) looks up by id, not by position.
        assertEquals(11, dims.size());
        assertEquals("Entity", dims.get(11L).get("number"));
        // The message is cut at '，请根据' and only its head is compared.
        assertEquals("调用接口出现异常：数据集不存在：42，请检查。", service.getAllDimenNumberByModel(1L, 42L).getMsg().split("，请根据")[0]);
        assertEquals("Sales dept", service.findMemberByNumber(1L, 41L, "Entity", "E0101").getData().get("name"));
        EpbsOperationResult<Map<String, Object>> none = service.findMemberByNumber(1L, 41L, "Entity", "E09");
        // An unknown member gives a failed result that carries an empty map, not null.
        assertFalse(none.isSuccess());
        assertEquals(Collections.emptyMap(), none.getData());
        DimQueryParamApi query = JSON.parseObject("{modelShowNumber:'M01',bizModelNumber:'DS01'}", DimQueryParamApi.class);
        // get(10) is the eleventh dimension in the returned list.
        assertEquals("PJ", service.queryDims(query).getData().get(10).get("shortnumber"));
        // A blank business-model number is reported as a parameter error.
        query.setBizModelNumber(" ");
        assertTrue(service.queryDims(query).getMsg().startsWith("调用接口出现异常：参数错误，请检查。"));
        assertEquals("DS01", service.getDataSetInfoById(41L).getData().get("number"));
        // The SPI's business-model number is the dataset number joined to its id with '_', as in
        // DS01_41.
        assertEquals("DS01_41", spi.getBusModelInfoById(41L).get("number"));
        assertEquals("M01", spi.getModelInfoById(1L).get("showNumber"));
        // The Metric member decides the data type: Amount gives CURRENCY, and Money gives DEFAULT.
        assertEquals(MemberDataTypeEnum.CURRENCY, spi.getMemberDataType(1L, 41L, Collections.singletonMap("Metric", "Amount")));
        assertEquals(MemberDataTypeEnum.DEFAULT, spi.getMemberDataType(1L, 41L, Collections.singletonMap("Metric", "Money")));
    }

    @Test
    void cleanDeletesTheCellsOfTheScopesFromTheCubes() {
        CleanDataContext context = JSON.parseObject("{modelId:1,bizModelId:51,dimMemScopes:{Entity:['E01'],Version:['V01']}}",
                CleanDataContext.class);
        assertTrue(service.clearModelData(context).isSuccess());
        // Counts the cube cells whose members end in Version=V01 against all cells. None of them
        // are left, and six cells remain.
        assertEquals("0/6;", rows("select sum(case when fmembers like '%Version=V01' then 1 else 0 end) || '/' || count(*)"
                + " from t_olap_cell where fcube = 'DS01_41'"));
        context.setDimMemScopes(Collections.singletonMap("Entity", Collections.singleton("E09")));
        // A scope with an unknown member is refused with a message that names the dimension and
        // the member.
        assertEquals("Entity维度下E09成员不存在", service.clearModelData(context).getMsg());
    }

    @Test
    void submittedTaskReachesTheDataManagementApp() {
        service.submitDITask(JSON.parseObject("{schemeNumber:'DI01',modelId:1}"));
        String task = rows("select fparams from t_epdm_ditask");
        // rows adds a trailing ';', which is cut off. Both sides are parsed, so the key order of
        // the stored text does not matter.
        assertEquals(JSON.parseObject("{schemeNumber:'DI01',modelId:1}"), JSON.parseObject(task.substring(0, task.length() - 1)));
    }

    @Test
    void rowChecksStopAtTheFirstFailure() {
        // As user 31003 the V01/PJ0101 row passes. Changing only the version to Actual, or only
        // the project to PJ0102, makes exactly one message come back, and a null project is
        // reported as a missing member.
        assertEquals("", check("31003", "V01", "'PJ0101'"));
        assertEquals("数据已锁定，不允许写入", check("31003", "Actual", "'PJ0101'"));
        assertEquals("用户无成员组合的数据写入权限", check("31003", "V01", "'PJ0102'"));
        assertEquals("Project维度下null成员不存在", check("31003", "V01", "null"));
        assertEquals("数据已锁定，不允许写入", check("101", "Actual", "'PJ0102'"));
        assertEquals("用户无成员组合的数据写入权限", check("102", "V01", "'PJ0101'"));
    }
}
