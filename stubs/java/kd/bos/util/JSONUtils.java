/*
 * Stand-in for the host's kd.bos.util.JSONUtils: JSON text to an object of the given class (over fastjson).
 */
package kd.bos.util;

import com.alibaba.fastjson.JSON;

public class JSONUtils {

    private JSONUtils() {
    }

    /** ignoreUnknown: fastjson skips properties the class lacks either way. */
    public static <T> T cast(String json, Class<T> clazz, boolean ignoreUnknown) {
        return JSON.parseObject(json, clazz);
    }
}
