package kd.epm.eb.common.ebcommon.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

/**
 * Reads objects stored as JSON text.
 */
public class ObjectSerialUtil {

    /** The JSON text as an object of the given (generic) type. */
    public static <T> T parseObject(String json, TypeReference<T> type) {
        return JSON.parseObject(json, type);
    }
}
