/*
 * Exercises saving, querying, listing and deleting member permissions through the host runner,
 * both as open-API paths under bgbd/permission and as MemberPermService calls. Each test points
 * the runner at a new database path inside its own temporary directory, with the sample data
 * script. The acting users admin and planner work on the target user analyst. save requires an API
 * save to return no message, and permitted lists the member numbers that queryMemberPerm returns
 * when admin asks.
 */
package kd.epm.eb.service.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.api.ApiResult;
import kd.bos.host.HostRunner;
import kd.bos.openapi.common.result.CustomApiResult;

class MemberPermJobsTest {
    /**
     * Slots in order: the dimension-number array, the permission type, and analyst's rows. Each
     * row holds one member per dimension, in the order of the array.
     */
    private static final String SAVE = "{\"modelNumber\":\"M01\",\"dimNumbers\":%s,\"permType\":\"%s\",\"permMembers\":{\"analyst\":%s}}";
    /**
     * Asks for analyst's type-1 Entity permissions; tests swap the user or the dimension by string
     * replace.
     */
    private static final String QUERY = "{\"modelNumber\":\"M01\",\"dimNumber\":\"Entity\",\"permType\":\"1\",\"userNumber\":\"analyst\"}";

    @TempDir
    Path dir;
    private String db;

    @BeforeEach
    void database() {
        // The TempDir field is filled anew for each test, so every test gets a different database
        // path.
        db = dir.resolve("perm").toString();
    }

    private Object run(String user, String... command) throws Exception {
        // The options come before the command: database, data script, acting user, then the
        // command words.
        List<String> args = new ArrayList<>(java.util.Arrays.asList("--db", db, "--data", "stubs/data/sample.sql", "--user", user));
        Collections.addAll(args, command);
        return HostRunner.run(args.toArray(new String[0]));
    }

    private Map<String, Object> save(String user, String path, String dims, String type, String rows) throws Exception {
        CustomApiResult<Map<String, Object>> r = (CustomApiResult<Map<String, Object>>) run(user, "api",
                "bgbd/permission/" + path, String.format(SAVE, dims, type, rows));
        // A successful save carries no message, so any refusal fails the test here.
        assertEquals(null, r.getMessage());
        return r.getData();
    }

    private ApiResult service(String user, String method, String json) throws Exception {
        return (ApiResult) run(user, "service", "MemberPermService", method, json);
    }

    private List<String> permitted(String json) throws Exception {
        return ((List<Map<String, Object>>) service("admin", "queryMemberPerm", json).getData()).stream()
                .map(m -> (String) m.get("number")).collect(Collectors.toList());
    }

    @Test
    void savedPermissionsAreQueriedListedAndDeleted() throws Exception {
        // Two one-member rows are saved for analyst, and both count as successes.
        assertEquals(2, save("admin", "managerPermBatchSaveDataPerm", "[\"Entity\"]", "1", "[[\"E01\"],[\"E0101\"]]").get("successCount"));
        assertEquals(java.util.Arrays.asList("E01", "E0101"), permitted(QUERY));

        // JSON.toJSON turns the result data into maps keyed by user number, each holding that
        // user's member records.
        Map<String, List<Map<String, Object>>> records = (Map<String, List<Map<String, Object>>>) JSON.toJSON(service("admin",
                "queryMemberPermRecord", "{\"modelNumber\":\"M01\",\"dimNumber\":\"Entity\",\"userNumbers\":[\"analyst\"]}").getData());
        assertEquals("[E01, E0101]", records.get("analyst").stream().map(m -> m.get("number")).collect(Collectors.toList()).toString());
        // Permission type 1 is listed as READ.
        assertEquals("READ", records.get("analyst").get(0).get("permType"));

        ApiResult deleted = service("admin", "deleteMemberPerm",
                "{\"modelNumber\":\"M01\",\"dimNumbers\":[\"Entity\"],\"delMemberNumbers\":{\"analyst\":[[\"E0101\"]]}}");
        // Nothing is refused, so noPermMembers is an empty set and only E0101 is removed.
        assertEquals(Collections.singletonMap("noPermMembers", Collections.emptySet()), deleted.getData());
        assertEquals(Collections.singletonList("E01"), permitted(QUERY));
    }

    @Test
    void giveAndManagerRules() throws Exception {
        // planner may give E01 and E0101 only: the rest is neither granted nor deleted
        Map<String, Object> saved = save("planner", "memberPermBatchSaveDataPerm", "[\"Entity\"]", "2", "[[\"E01\"],[\"Entity\"]]");
        // The refused row comes back as text, while E01 is granted.
        assertEquals(Collections.singleton("[Entity]"), saved.get("noPermMembers"));
        save("admin", "managerPermBatchSaveDataPerm", "[\"Entity\"]", "2", "[[\"Entity\"]]");
        // Members saved with type 2 appear in this type-1 query: Entity from admin and E01 from
        // planner.
        assertEquals(java.util.Arrays.asList("Entity", "E01"), permitted(QUERY));
        ApiResult deleted = service("planner", "deleteMemberPerm",
                "{\"modelNumber\":\"M01\",\"dimNumbers\":[\"Entity\"],\"delMemberNumbers\":{\"analyst\":[[\"Entity\"],[\"E01\"]]}}");
        // planner may delete E01 but not Entity, so only Entity's row is refused and it remains.
        assertEquals("[[\"Entity\"]]", ((Map<?, ?>) deleted.getData()).get("noPermMembers").toString());
        assertEquals(Collections.singletonList("Entity"), permitted(QUERY));
        // Rows are counted from 1 in the message. The empty second row has no member for its one
        // dimension.
        assertEquals("用户analyst第2行数据维度数量与维度编码数量不一致,请检查。", service("planner", "deleteMemberPerm",
                "{\"modelNumber\":\"M01\",\"dimNumbers\":[\"Entity\"],\"delMemberNumbers\":{\"analyst\":[[\"Entity\"],[]]}}").getMessage());

        // a model manager holds every member of the view; only a manager saves as manager or reads management records
        assertEquals(java.util.Arrays.asList("Entity", "E01", "E0101"), permitted(QUERY.replace("analyst", "admin")));
        CustomApiResult<?> refused = (CustomApiResult<?>) run("planner", "api", "bgbd/permission/managerPermBatchSaveDataPerm",
                String.format(SAVE, "[\"Entity\"]", "1", "[[\"E01\"]]"));
        assertEquals("当前用户非体系管理员，不可批量授权。", refused.getMessage());
        assertEquals("当前用户非体系管理员，不可查询管理权记录。", service("planner", "queryMemberPermRecord",
                "{\"modelNumber\":\"M01\",\"dimNumber\":\"Entity\",\"permType\":\"2\"}").getMessage());
        // a dimension outside permission control restricts nothing
        assertNull(service("admin", "queryMemberPerm", QUERY.replace("Entity", "Version")).getData());
    }

    @Test
    void combinedControlGroupsAndLimits() throws Exception {
        // Two combined rows are saved: PJ02 with E01, and PJ0101 with E0101.
        save("admin", "managerPermBatchSaveDataPerm", "[\"Project\",\"Entity\"]", "1", "[[\"PJ02\",\"E01\"],[\"PJ0101\",\"E0101\"]]");
        // saved in the order Project, Entity; deleted in the order Entity, Project: the same rows
        String delete = "{\"modelNumber\":\"M01\",\"dimNumbers\":[\"Entity\",\"Project\"],\"delMemberNumbers\":{\"analyst\":[[\"E01\",\"PJ02\"]]}}";
        assertEquals(Collections.emptySet(), ((Map<?, ?>) service("admin", "deleteMemberPerm", delete).getData()).get("noPermMembers"));
        // Repeating a delete whose row is already gone reports failure.
        assertFalse(service("admin", "deleteMemberPerm", delete).getSuccess());
        assertTrue(service("admin", "deleteMemberPerm", delete.replace("E01\",\"PJ02", "E0101\",\"PJ0101")).getSuccess());
        assertEquals("维度组合[\"Entity\",\"Account\"]未设置组合控权。", service("admin", "deleteMemberPerm",
                "{\"modelNumber\":\"M01\",\"dimNumbers\":[\"Entity\",\"Account\"],\"delMemberNumbers\":{\"analyst\":[[\"E01\",\"A01\"]]}}").getMessage());

        // 200001 one-member rows for a single user are refused with the row-limit message.
        List<List<String>> rows = Collections.nCopies(200001, Collections.singletonList("E01"));
        assertEquals("删除的维度成员行数超出最大限制,请检查。", service("admin", "deleteMemberPerm", JSON.toJSONString(
                JSON.parseObject("{\"modelNumber\":\"M01\",\"dimNumbers\":[\"Entity\"]}").fluentPut("delMemberNumbers",
                        Collections.singletonMap("analyst", rows)))).getMessage());
        // 10001 copies of one user number exceed the user limit, even though they name only one
        // user.
        List<String> users = Collections.nCopies(10001, "analyst");
        assertEquals("目标用户数量超出最大限制,请检查。", service("admin", "queryMemberPermRecord", JSON.toJSONString(
                JSON.parseObject("{\"modelNumber\":\"M01\",\"dimNumber\":\"Entity\"}").fluentPut("userNumbers", users))).getMessage());
    }

    @Test
    void mistakesComeBackAsMessages() throws Exception {
        assertEquals("传入的体系编码为空,请检查。", service("admin", "queryMemberPerm", "{\"modelNumber\":\"\"}").getMessage());
        assertEquals("编码为nobody的用户不存在", service("admin", "queryMemberPermRecord",
                "{\"modelNumber\":\"M01\",\"dimNumber\":\"Entity\",\"userNumbers\":[\"nobody\"]}").getMessage());
        CustomApiResult<?> failed = (CustomApiResult<?>) run("admin", "api", "bgbd/permission/deleteMemberPerm",
                "{\"modelNumber\":\"M01\",\"dimNumbers\":[\"Nope\"],\"delMemberNumbers\":{\"analyst\":[[\"E01\"]]}}");
        // Through the API path, a service error becomes a result with status false, an error code
        // made of the method name plus '-error', and the service's message.
        assertFalse(failed.getStatus());
        assertEquals("deleteMemberPerm-error", failed.getErrorCode());
        assertEquals("编码为Nope的维度不存在", failed.getMessage());
        // MemberPermMsService answers with a JSON string, which is compared as text rather than as
        // a result object.
        assertEquals("{\"message\":\"未查询到相应的维度，请检查。\",\"success\":false}",
                run("admin", "service", "MemberPermMsService", "queryMemberPerm", "{\"modelNumber\":\"M01\",\"dimNumber\":\"Nope\"}"));
    }
}
