/*
 * Stand-in for the host's kd.bas.tenant.actions.OpenTenant: the tenant-initialisation actions the
 * platform runs against a data centre's sys database. Each action checks the parameters it needs, opens
 * dburl with user/psd over JDBC and answers {errorcode, description} (0 = done; 1 with the driver's message
 * when the database cannot be reached); what a done action was told is kept per data centre (tenantid) and
 * action name, so a run can read what reached the data centre.
 */
package kd.bas.tenant.actions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class OpenTenant {

    private static final String[] DB_PARAMS = {"dburl", "dbdriver", "dbtype", "user", "psd", "tenantid", "number"};

    private static final Map<String, Map<String, Map<String, String>>> RECEIVED = new ConcurrentHashMap<>();

    private OpenTenant() {
    }

    public static String importYzjData4TenantMgr(Map<String, String> params) {
        return run("importYzjData4TenantMgr", params, "eid", "key", "yzjurl");
    }

    public static String setRootOrg(Map<String, String> params) {
        return run("setRootOrg", params, "name");
    }

    public static String initLanguage(Map<String, String> params) {
        String languages = params.get("languageList");
        if (languages == null || JSONArray.parseArray(languages).isEmpty()) {
            return answer(1, "languageList is empty");
        }
        return run("initLanguage", params);
    }

    public static String setSysParams(Map<String, String> params) {
        return run("setSysParams", params, "timezone", "languagelist");
    }

    public static String setSuperAdmin(Map<String, String> params) {
        return run("setSuperAdmin", params, "phone");
    }

    public static String setMsgChannel(Map<String, String> params) {
        return run("setMsgChannel", params, "t_msg_channel");
    }

    /**
     * 某数据中心（tenantid）上次执行某动作时收到的参数，未执行过为 null
     */
    public static Map<String, String> received(String tenantId, String action) {
        return RECEIVED.getOrDefault(tenantId, new HashMap<>()).get(action);
    }

    private static String run(String action, Map<String, String> params, String... required) {
        for (String[] names : new String[][]{DB_PARAMS, required}) {
            for (String name : names) {
                String value = params.get(name);
                if (value == null || value.trim().isEmpty()) {
                    return answer(1, "parameter " + name + " is empty");
                }
            }
        }
        try (Connection con = DriverManager.getConnection(params.get("dburl"), params.get("user"), params.get("psd"))) {
            RECEIVED.computeIfAbsent(params.get("tenantid"), k -> new ConcurrentHashMap<>()).put(action, new HashMap<>(params));
        } catch (SQLException e) {
            return answer(1, e.getMessage());
        }
        return answer(0, "success");
    }

    private static String answer(int errorCode, String description) {
        JSONObject json = new JSONObject();
        json.put("errorcode", errorCode);
        json.put("description", description);
        return json.toJSONString();
    }
}
