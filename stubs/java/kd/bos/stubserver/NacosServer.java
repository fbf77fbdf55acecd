/*
 * Stand-in for a Nacos 1.x/2.x config server (no host class): a small HTTP server on a loopback port chosen at
 * start, keeping configs per namespace/group/dataId in memory. It serves what nacos-client 1.4.x (HTTP) calls
 * (login, configs get/publish/delete, an empty listener long-poll) and NacosHelper's REST calls (console
 * namespaces list/create, auth login, v2 history config list). Config calls need a token from a login with
 * the user and password the server was made with (403 without one); creating a namespace needs that user and
 * password as parameters.
 */
package kd.bos.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class NacosServer extends HttpStub {

    private final String username;
    private final String password;
    /**
     * Tokens stay valid for the life of the server although login reports a tokenTtl, unlike a
     * real Nacos server, which lets them expire.
     */
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<String> namespaces = ConcurrentHashMap.newKeySet();
    /** namespace + "\n" + group + "\n" + dataId -> content */
    private final Map<String, String> configs = new ConcurrentHashMap<>();

    public NacosServer(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    protected void routes() {
        route("/nacos/", this::handle);
    }

    /** the stored content of a config, null when there is none */
    public String getConfig(String namespace, String group, String dataId) {
        return configs.get(key(namespace, group, dataId));
    }

    public boolean hasNamespace(String namespace) {
        return namespaces.contains(namespace);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> p = query(ex);
        parseForm(body(ex), p);
        if (path.endsWith("/v1/auth/login") || path.endsWith("/v1/auth/users/login")) {
            if (!username.equals(p.get("username")) || !password.equals(p.get("password"))) {
                send(ex, 403, "unknown user!");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            JSONObject json = new JSONObject();
            json.put("accessToken", token);
            json.put("tokenTtl", 18000);
            json.put("globalAdmin", true);
            send(ex, 200, json);
        } else if (path.endsWith("/v1/console/namespaces")) {
            if ("POST".equals(method)) {
                if (!username.equals(p.get("username")) || !password.equals(p.get("password"))) {
                    send(ex, 403, "unknown user!");
                    return;
                }
                send(ex, 200, String.valueOf(namespaces.add(p.get("customNamespaceId"))));
                return;
            }
            JSONArray data = new JSONArray();
            data.add(namespace("", "public"));
            namespaces.forEach(ns -> data.add(namespace(ns, ns)));
            JSONObject json = new JSONObject();
            json.put("code", 200);
            json.put("data", data);
            send(ex, 200, json);
        } else if (!tokens.contains(p.getOrDefault("accessToken", ""))) {
            send(ex, 403, "user not found!");
        } else if (path.endsWith("/v1/cs/configs/listener")) {
            // Answers the long-poll at once with an empty body, meaning nothing changed, whereas a
            // real server holds the request until a watched config changes or the poll timeout
            // passes.
            send(ex, 200, "");
        } else if (path.endsWith("/v1/cs/configs")) {
            String key = key(p.getOrDefault("tenant", ""), p.get("group"), p.get("dataId"));
            if ("POST".equals(method)) {
                configs.put(key, p.getOrDefault("content", ""));
                send(ex, 200, "true");
            } else if ("DELETE".equals(method)) {
                configs.remove(key);
                send(ex, 200, "true");
            } else if (configs.containsKey(key)) {
                send(ex, 200, configs.get(key));
            } else {
                send(ex, 404, "config data not exist");
            }
        } else if (path.endsWith("/v2/cs/history/configs")) {
            String prefix = p.getOrDefault("namespaceId", "") + "\n";
            JSONArray data = new JSONArray();
            configs.forEach((k, v) -> {
                if (k.startsWith(prefix)) {
                    String[] parts = k.split("\n", 3);
                    JSONObject cf = new JSONObject();
                    cf.put("tenant", parts[0]);
                    cf.put("group", parts[1]);
                    cf.put("dataId", parts[2]);
                    cf.put("content", v);
                    data.add(cf);
                }
            });
            JSONObject json = new JSONObject();
            json.put("code", 0);
            json.put("message", "success");
            json.put("data", data);
            send(ex, 200, json);
        } else {
            send(ex, 404, "no such api");
        }
    }

    private static JSONObject namespace(String id, String name) {
        JSONObject ns = new JSONObject();
        ns.put("namespace", id);
        ns.put("namespaceShowName", name);
        return ns;
    }

    private static String key(String namespace, String group, String dataId) {
        return namespace + "\n" + group + "\n" + dataId;
    }

    private static void parseForm(String text, Map<String, String> params) {
        if (text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int idx = pair.indexOf('=');
            if (idx > 0) {
                params.put(URLDecoder.decode(pair.substring(0, idx), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8));
            }
        }
    }
}
