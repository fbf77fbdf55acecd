/*
 * Stand-in for the business cluster's (mservice) HTTP API. It knows the tenants (tenant number, data
 * centre ids, and the tenant's third-app secret when one is linked). api/upgradeLogin.do issues an
 * access token after checking the tenant and, when a secret exists, the content signature
 * (HMAC-SHA256 of accountId, tenantid and timeStamp); every other endpoint needs that token and the
 * tenantAlias it was issued for. It keeps announcements (portal push and base message APIs), records
 * hot-swap deploy requests and licence-update calls. Its root is url() = .../ierp/ (repeated slashes in a
 * path are merged, as Tomcat does); register(path, endpoint) adds further token-checked endpoints.
 */
package kd.bos.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.login.model.KeyValuePair;
import kd.bos.login.utils.KeyValueUtils;
import kd.bos.login.utils.ShaSignUtils;

public class MserviceServer extends HttpStub {

    /**
     * 已校验令牌的接口：account 为令牌所属数据中心，query 为查询参数，body 为请求体（GET 时为空对象）
     */
    @FunctionalInterface
    public interface Endpoint {
        Object answer(String account, Map<String, String> query, JSONObject body) throws Exception;
    }

    private static final Set<String> OP_TYPES = new HashSet<>(Arrays.asList("deploy", "init", "enable", "disable", "clear"));

    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, JSONObject>> pushes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, JSONObject>> messages = new ConcurrentHashMap<>();
    private final List<JSONObject> deployRequests = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> licenseUpdates = new ConcurrentHashMap<>();

    /**
     * 登记租户及其数据中心；secret 为租户第三方应用密钥（无则为 null）
     */
    public void addTenant(String tenantNumber, String secret, String... accountIds) {
        accounts.computeIfAbsent(tenantNumber, k -> ConcurrentHashMap.newKeySet()).addAll(Arrays.asList(accountIds));
        if (secret != null) {
            secrets.put(tenantNumber, secret);
        }
    }

    public Map<String, JSONObject> pushes(String account) {
        return pushes.getOrDefault(account, new ConcurrentHashMap<>());
    }

    public Map<String, JSONObject> messages(String account) {
        return messages.getOrDefault(account, new ConcurrentHashMap<>());
    }

    public List<JSONObject> deployRequests() {
        return deployRequests;
    }

    public int licenseUpdates(String account) {
        return licenseUpdates.getOrDefault(account, 0);
    }

    /**
     * 业务集群的地址以 /ierp/ 为根；同 Tomcat 一样合并路径中重复的 /
     */
    @Override
    public String url() {
        return super.url() + "ierp/";
    }

    @Override
    protected void routes() {
        route("/ierp/", ex -> {
            Handler handler = handlers.get(ex.getRequestURI().getPath().replaceAll("/+", "/").substring("/ierp".length()));
            if (handler == null) {
                send(ex, 404, fail("404", "no such api"));
            } else {
                handler.handle(ex);
            }
        });
        handlers.put("/api/upgradeLogin.do", ex -> send(ex, 200, login(ex.getRequestHeaders().getFirst("tenantAlias"),
                ex.getRequestHeaders().getFirst("timeStamp"), ex.getRequestHeaders().getFirst("contentSign"),
                JSONObject.parseObject(body(ex)))));
        register("/kapi/app/portal/fetchMessagePush", (account, q, body) -> {
            if (isEmpty(body.getString("msgCode")) || isEmpty(body.getString("title"))) {
                return fail("400", "msgCode and title are required");
            }
            pushes.computeIfAbsent(account, k -> new ConcurrentHashMap<>()).put(body.getString("msgCode"), body);
            return ok(null);
        });
        register("/kapi/app/portal/msgPushDelete", (account, q, body) ->
                pushes(account).remove(String.valueOf(body.get("msgCode"))) == null
                        ? fail("404", "message not found") : ok(null));
        register("/kapi/app/base/showMessage", (account, q, body) -> {
            String msgId = body.containsKey("msgId") ? body.getString("msgId") : UUID.randomUUID().toString();
            messages.computeIfAbsent(account, k -> new ConcurrentHashMap<>()).put(msgId, body);
            return ok(new JSONObject().fluentPut("msgId", msgId));
        });
        register("/kapi/app/base/deleteMessage", (account, q, body) ->
                messages(account).remove(String.valueOf(q.get("msgId"))) == null
                        ? fail("404", "message not found") : ok(null));
        register("/kapi/app/base/searchMessage", (account, q, body) -> {
            JSONObject message = messages(account).get(String.valueOf(q.get("msgId")));
            return message == null ? fail("404", "message not found") : ok(message);
        });
        register("/api/deploy/deployJar.do", (account, q, body) -> {
            if (!OP_TYPES.contains(body.getString("opType")) || !account.equals(body.getString("accountid"))) {
                return new JSONObject().fluentPut("success", false).fluentPut("error", "bad opType or accountid");
            }
            JSONArray args = body.getJSONArray("args");
            if ("deploy".equals(body.getString("opType")) && (args == null || args.isEmpty()
                    || args.stream().anyMatch(a -> isEmpty(((JSONObject) a).getString("url"))))) {
                return new JSONObject().fluentPut("success", false).fluentPut("error", "args without url");
            }
            deployRequests.add(body);
            return ok(new JSONArray());
        });
        register("/kapi/app/base/UpdateLicense", (account, q, body) -> {
            licenseUpdates.merge(account, 1, Integer::sum);
            return new JSONObject().fluentPut("data", new JSONObject().fluentPut("isSuccess", true).fluentPut("msg", ""));
        });
    }

    /**
     * 登记一个需要令牌的接口，path 为 /ierp 之后的部分，如 /api/mc/metadata/getFormFunctions.do
     */
    public void register(String path, Endpoint endpoint) {
        handlers.put(path, ex -> {
            String[] owner = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("accessToken")));
            if (owner == null || !owner[0].equals(ex.getRequestHeaders().getFirst("tenantAlias"))) {
                send(ex, 401, fail("401", "invalid accessToken"));
                return;
            }
            String text = body(ex);
            JSONObject body = isEmpty(text) ? new JSONObject() : JSONObject.parseObject(text);
            send(ex, 200, endpoint.answer(owner[1], query(ex), body));
        });
    }

    private JSONObject login(String tenantAlias, String timeStamp, String contentSign, JSONObject body) {
        String tenant = body.getString("tenantid");
        String account = body.getString("accountId");
        if (!accounts.getOrDefault(tenant, new HashSet<>()).contains(account) || !tenant.equals(tenantAlias)) {
            return new JSONObject().fluentPut("state", "error").fluentPut("errorMsg", "tenant or account not found");
        }
        String secret = secrets.get(tenant);
        if (secret != null) {
            List<KeyValuePair> pairs = Arrays.asList(new KeyValuePair("accountId", account),
                    new KeyValuePair("tenantid", tenant), new KeyValuePair("timeStamp", String.valueOf(timeStamp)));
            String expected = ShaSignUtils.hmacSHA256(KeyValueUtils.arrayAscToString(pairs).getBytes(StandardCharsets.UTF_8),
                    secret.getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(contentSign)) {
                return new JSONObject().fluentPut("state", "error").fluentPut("errorMsg", "contentSign invalid");
            }
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, new String[]{tenant, account});
        return new JSONObject().fluentPut("state", "success")
                .fluentPut("data", new JSONObject().fluentPut("access_token", token).toJSONString());
    }

    private static JSONObject ok(Object data) {
        return new JSONObject().fluentPut("success", true).fluentPut("data", data);
    }

    private static JSONObject fail(String code, String message) {
        return new JSONObject().fluentPut("success", false).fluentPut("errorCode", code).fluentPut("message", message);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
