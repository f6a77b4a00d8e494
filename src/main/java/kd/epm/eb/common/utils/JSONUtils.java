package kd.epm.eb.common.utils;

import com.alibaba.fastjson.JSON;

/**
 * JSON text to objects and back.
 */
public class JSONUtils {

    /** The object of that class read from the text; objects inside come as maps, arrays as lists. */
    public static <T> T parse(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
