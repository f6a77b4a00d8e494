/*
 * Exercises three open APIs, ModelQueryApi, ICubeCheckApi and EPMDataSourceApi, either through
 * TestPlatform.run with a "webapi" or "call" command or by calling EPMDataSourceApi directly. The
 * web APIs report problems as the message of an ApiResult, while the cube check throws
 * KDBizException. The last test gathers the messages for bad input, unknown models, a missing
 * dataset, a user without rights and a read-only parameter map.
 */
package kd.epm.eb.service.openapi;

import static kd.bos.host.TestPlatform.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostRunner;
import kd.epm.eb.service.openapi.datasource.EPMDataSourceApi;

class CubeOpenApiTest {
    /**
     * Sample data file handed to HostRunner with --data when a test runs under another user.
     */
    private static final String DATA = "stubs/data/sample.sql";

    @Test
    void modelQueryGivesTheModelAndItsDataSet() throws Exception {
        // The data is a one-element list holding a map of the model and dataset numbers and names;
        // modelName is not in the request and comes from the stored model.
        ApiResult result = (ApiResult) run("webapi", "ModelQueryApi",
                "{\"modelNumber\":\"M01\",\"dataSetNumber\":\"DS01\",\"dataSetName\":\"Budget dataset\"}");
        Map<String, String> expected = new HashMap<>();
        expected.put("modelNumber", "M01");
        expected.put("modelName", "Sample budget model");
        expected.put("dataSetNumber", "DS01");
        expected.put("dataSetName", "Budget dataset");
        assertEquals(Collections.singletonList(expected), result.getData());
    }

    @Test
    void cubeCheckGivesTheModelTheUserMayWorkOn() throws Exception {
        // The two trailing arguments are the form number and permission item the check is made
        // against; under the default user the check passes and returns the model object.
        DynamicObject model = (DynamicObject) run("call", "ICubeCheckApi", "check", "{\"modelNumber\":\"M01\"}",
                "eb_reportquery_new", "4730fc9f000004ae");
        assertEquals(1L, model.getLong("id"));
    }

    @Test
    void dataSourceRequestIsHandedOnForTheEbApp() throws Exception {
        // The request asks for appnum "bcm", yet the stored row reads "eb" below, so the API
        // records its own app number. The result data is the new row's id, which is used as fid in
        // the query.
        ApiResult saved = (ApiResult) run("webapi", "EPMDataSourceApi",
                "{\"action\":\"save\",\"number\":\"HR01\",\"name\":\"HR system\",\"appnum\":\"bcm\"}");
        try (DataSet rows = DB.queryDataSet("t", DBRoute.of("sys"), "select fappnum, fname from t_epbs_datasource where fid = ?",
                new Object[]{saved.getData()})) {
            Row row = rows.next();
            assertEquals("eb", row.getString("fappnum"));
            assertEquals("HR system", row.getString("fname"));
        }
        Map<String, Object> query = new HashMap<>(Collections.singletonMap("action", "query"));
        List<?> sources = (List<?>) new EPMDataSourceApi().doCustomService(query).getData();
        assertEquals(2, sources.size());
    }

    @Test
    void mistakesComeBackAsMessages() throws Exception {
        // Model M02 exists but has no dataset DS01: the message reports the missing dataset, and
        // the data still echoes the requested modelNumber M02.
        ApiResult otherModels = (ApiResult) run("webapi", "ModelQueryApi",
                "{\"modelNumber\":\"M02\",\"dataSetNumber\":\"DS01\",\"dataSetName\":\"Budget dataset\"}");
        assertEquals("数据集不存在，请检查。", otherModels.getMessage());
        assertEquals("M02", ((List<Map<String, String>>) otherModels.getData()).get(0).get("modelNumber"));
        assertEquals("体系不存在，请检查。", ((ApiResult) run("webapi", "ModelQueryApi", "{\"modelNumber\":\"M09\"}")).getMessage());
        assertEquals("体系编码传参不正确，请检查。", ((ApiResult) run("webapi", "ModelQueryApi", "{\"modelNumber\":1}")).getMessage());

        // One argument array is reused, and slot 3, the request JSON, is replaced before each
        // expected failure: empty JSON, unknown model, then a valid model under a user without
        // rights.
        String[] check = {"call", "ICubeCheckApi", "check", "{}", "eb_reportquery_new", "4730fc9f000004ae"};
        assertEquals("体系编码为空或者数据格式有误。", assertThrows(KDBizException.class, () -> run(check)).getMessage());
        check[3] = "{\"modelNumber\":\"M09\"}";
        assertEquals("体系“M09”不存在。", assertThrows(KDBizException.class, () -> run(check)).getMessage());
        check[3] = "{\"modelNumber\":\"M01\"}";
        // HostRunner.run with --user planner loads the same sample but runs as a user who lacks
        // the right on this form and item.
        assertEquals("当前用户没有操作的权限。", assertThrows(KDBizException.class,
                () -> HostRunner.run("--data", DATA, "--user", "planner", check[0], check[1], check[2], check[3], check[4], check[5])).getMessage());

        EPMDataSourceApi api = new EPMDataSourceApi();
        // An empty map is refused with a message before any action is read.
        assertEquals("参数为空", api.doCustomService(new HashMap<>()).getMessage());
        ApiResult readOnly = api.doCustomService(Collections.singletonMap("action", "query"));
        assertFalse(readOnly.getSuccess());
        assertEquals("UnsupportedOperationException", readOnly.getErrorCode());
    }
}
