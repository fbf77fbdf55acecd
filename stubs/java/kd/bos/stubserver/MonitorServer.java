/*
 * Stand-in for the external container monitor of a cluster: POST external/getServiceList/ answers its own
 * instances (service info and the asked-for properties) and POST external/scrollRestart/ records the
 * restart form; both check the auth user and password (the password comes encoded with Encrypters).
 */
package kd.bos.stubserver;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import kd.bos.encrypt.Encrypters;

public class MonitorServer extends HttpStub {

    private final String username;
    private final String password;
    private final List<JSONObject> instances = new CopyOnWriteArrayList<>();
    private final List<JSONObject> restarts = new CopyOnWriteArrayList<>();

    public MonitorServer(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public void addInstance(String clusterName, String appName, String instanceId, Map<String, String> properties) {
        JSONObject info = new JSONObject();
        info.put("clusterName", clusterName);
        info.put("appName", appName);
        info.put("instanceId", instanceId);
        info.put("startTimestamp", System.currentTimeMillis());
        info.put("webNode", true);
        JSONObject instance = new JSONObject();
        instance.put("serviceInfo", info);
        instance.put("properties", properties);
        instances.add(instance);
    }

    /**
     * 收到的滚动重启表单
     */
    public List<JSONObject> getRestarts() {
        return restarts;
    }

    @Override
    protected void routes() {
        route("/external/getServiceList/", e -> {
            JSONObject req = auth(e);
            if (req == null) {
                return;
            }
            List<String> wanted = req.containsKey("properties") ? Arrays.asList(req.getString("properties").split(",")) : null;
            JSONArray list = new JSONArray();
            for (JSONObject instance : instances) {
                JSONArray props = new JSONArray();
                instance.getJSONObject("properties").forEach((k, v) -> {
                    if (wanted == null || wanted.contains(k)) {
                        props.add(new JSONObject().fluentPut("key", k).fluentPut("value", v));
                    }
                });
                list.add(new JSONObject().fluentPut("serviceInfo", instance.get("serviceInfo")).fluentPut("properties", props));
            }
            answer(e, 200, new JSONObject().fluentPut("serviceInfoList", list));
        });
        route("/external/scrollRestart/", e -> {
            JSONObject req = auth(e);
            if (req == null) {
                return;
            }
            JSONObject form = req.getJSONObject("scrollRestartForm");
            if (form == null || form.getJSONArray("selectAppNames").isEmpty()) {
                answer(e, 400, null);
                return;
            }
            restarts.add(form);
            answer(e, 200, new JSONObject());
        });
    }

    private JSONObject auth(HttpExchange e) throws IOException {
        JSONObject req = JSON.parseObject(body(e));
        JSONObject auth = req.getJSONObject("auth");
        if (auth == null || !username.equals(auth.getString("username"))
                || !password.equals(Encrypters.decode(auth.getString("password")))) {
            answer(e, 403, null);
            return null;
        }
        return req;
    }

    private static void answer(HttpExchange e, int code, JSONObject data) throws IOException {
        send(e, 200, new JSONObject().fluentPut("status", code == 200).fluentPut("code", code).fluentPut("data", data));
    }
}
