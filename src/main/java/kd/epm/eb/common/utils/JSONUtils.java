package kd.epm.eb.common.utils;

import com.alibaba.fastjson.JSON;

/**
 * JSON text of objects, and objects of JSON text.
 */
public class JSONUtils {

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }

    /** The object of that class read from the text; objects inside come as maps, arrays as lists. */
    public static <T> T parse(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
