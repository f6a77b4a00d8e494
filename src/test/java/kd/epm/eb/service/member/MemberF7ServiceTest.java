/*
 * Calls the member-picker service through the host runner, the way it is invoked from outside, and
 * checks which form it asks to open. The result is a map of form id, parameter key and an
 * AES-encrypted JSON parameter. The tests decrypt that parameter with EncryptUtils to read the
 * dimension id, the selected ids and the flags.
 */
package kd.epm.eb.service.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.host.TestPlatform;
import kd.epm.eb.common.utils.EncryptUtils;

/** The member F7 launch parameters, called as the host runner calls the service. */
class MemberF7ServiceTest {

    /**
     * Passes the method name and its single JSON argument to the runner and casts the answer to a
     * string map.
     */
    private static Map<String, String> open(String method, String params) throws Exception {
        return (Map<String, String>) TestPlatform.run("service", "MemberF7Service", method, params);
    }

    @Test
    void singleF7CarriesTheEncryptedParameter() throws Exception {
        // selected is a JSON string nested inside the JSON. One id is sent as a number and the
        // other as a string.
        Map<String, String> result = open("openSingleF7", "{\"databaseNumber\":\"M01\",\"dimensionNumber\":\"Entity\","
                + "\"canSelectRoot\":\"false\",\"selected\":\"[{\\\"dataMap\\\":{\\\"id\\\":1101}},{\\\"dataMap\\\":{\\\"id\\\":\\\"1102\\\"}}]\"}");
        assertEquals("eb_memberf7_view", result.get("formId"));
        assertEquals("Member_F7_Param_Safe", result.get("paramKey"));
        JSONObject param = JSON.parseObject(EncryptUtils.aesDecrypt(result.get("paramValue")));
        assertEquals(11L, param.getLongValue("dimensionId"));
        // Both ids come out as numbers in one list, whatever their input type.
        assertEquals("[1101,1102]", param.getString("selectIds"));
        // canSelectRoot arrives as the string "false" and is stored as a boolean.
        assertEquals(false, param.get("canSelectRoot"));
        assertEquals(false, param.get("multiSelect"));
    }

    @Test
    void multiF7KeepsEachSelectedScope() throws Exception {
        Map<String, String> result = open("openMultiF7", "{\"databaseNumber\":\"M01\",\"dimensionNumber\":\"Account\","
                + "\"selected\":\"[{\\\"dataMap\\\":{\\\"id\\\":1201,\\\"scope\\\":\\\"50\\\"}},{\\\"dataMap\\\":{\\\"id\\\":1202}}]\"}");
        assertEquals("eb_memberf8", result.get("formId"));
        JSONObject param = JSON.parseObject(EncryptUtils.aesDecrypt(result.get("paramValue")));
        assertEquals(true, param.get("multiSelect"));
        // For the multi picker, selectIds is a map from id to scope. 1201 keeps its scope 50, and
        // 1202, sent without a scope, gets 10.
        assertEquals(50, param.getJSONObject("selectIds").getIntValue("1201"));
        assertEquals(10, param.getJSONObject("selectIds").getIntValue("1202"));
    }

    @Test
    void missingModelOrUnknownDimensionIsRefused() {
        // The refusal for a request without databaseNumber names the parameter modelNumber.
        assertEquals("参数“modelNumber”为空。", assertThrows(KDBizException.class,
                () -> open("openSingleF7", "{\"dimensionNumber\":\"Entity\"}")).getMessage());
        assertEquals("维度“Nope”不存在。", assertThrows(KDBizException.class,
                () -> open("openMultiF7", "{\"databaseNumber\":\"M01\",\"dimensionNumber\":\"Nope\"}")).getMessage());
    }
}
