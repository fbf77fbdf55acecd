/*
 * Stand-in for the host's kd.bos.servicehelper.parameter.SystemParamServiceHelper: the platform's public
 * parameters, kept in memory (savePublicParameter) and read back by key.
 */
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemParamServiceHelper {

    private static final Map<String, Object> PUBLIC_PARAMETERS = new ConcurrentHashMap<>();

    private SystemParamServiceHelper() {
    }

    public static void savePublicParameter(Map<String, Object> parameters) {
        PUBLIC_PARAMETERS.putAll(parameters);
    }

    public static Object getPublicParameter(String key) {
        return PUBLIC_PARAMETERS.get(key);
    }
}
