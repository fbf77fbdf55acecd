/*
 * Static helpers that call HTTP endpoints on a service host whose base address is passed in as
 * mserviceUrl. They cover fetching an access token through an upgrade-login call, posting,
 * deleting and searching broadcast messages, probing data centers, posting OLAP data-source
 * updates, and reading a GET response together with its traceId header. Every overload of
 * getAccessToken ends in the five-argument version. That version looks up the tenant, optionally
 * signs the request, posts with retries and turns each failure into a KDException with code 903,
 * 904, 634 or 626. The message, probing and token-info methods fetch a token per data center
 * first, then send it as the accessToken and tenantAlias headers. URLs are built by plain
 * concatenation, so mserviceUrl has to end with the path separator for these relative paths to
 * resolve.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.core.api.InvocationFactory;
import kd.bos.mc.core.api.model.Invocation;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.upgrade.UpdateException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.elasticsearch.common.Strings;
import org.slf4j.Logger;

public class MserviceApiUtil {
    /**
     * uri
     */
    private static final String UPGRADE_LOGIN_API = "api/upgradeLogin.do";
    /**
     * 公告
     */
    private static final String MESSAGE_BROADCAST = "kapi/app/portal/fetchMessagePush";
    /**
     * Delete endpoint paired with MESSAGE_BROADCAST; messageDelete posts a JSON body with msgCode
     * and accountIds to it.
     */
    private static final String MESSAGE_DELETE = "kapi/app/portal/msgPushDelete";

    /**
     * Version-2 message endpoints; the delete and search paths carry msgId in the query string
     * through String.format, inserting the value exactly as given.
     */
    private static final String MESSAGE_BROADCAST_V2 = "kapi/app/base/showMessage";
    private static final String MESSAGE_DELETE_V2 = "kapi/app/base/deleteMessage?msgId=%s";
    private static final String MESSAGE_SEARCH = "kapi/app/base/searchMessage?msgId=%s";

    private static final Logger LOGGER = LoggerBuilder.getLogger(MserviceApiUtil.class);

    /**
     * OLAP data-source endpoints posted through postMservcieAPI by updateOlap and
     * updateOlapBudget.
     */
    private static final String UPDATE_OLAP_SOURCE = "kapi/app/cm/updatedatasource";
    private static final String UPDATE_OLAP_BUDGET_SOURCE = "kapi/app/bgbd/bgupdatedatasource";

    /**
     * 调用对应地址的接口
     *
     * @param mserviceUrl 服务地址
     * @param api         api路径
     * @param accessToken accessToken
     * @param tenantAlias 租户编码
     * @param body        请求参数
     * @throws IOException bos接口异常
     */
    public static String postMservcieAPI(String mserviceUrl, String api, String accessToken, String tenantAlias, String body) throws IOException {
        // The header map carries the token under both accessToken and access_token, plus
        // tenantAlias.
        Map<String, String> headers = getMserviceHeaders(accessToken, tenantAlias);
        String url = mserviceUrl + api;
        // An IOException reaches the caller here, unlike commonPostJson, which turns it into text.
        return HttpClientUtils.postjson(url, headers, body);
    }

    /**
     * Returns a map from each account id to either the response body or a stack-trace text, so the
     * caller can see per-account outcomes.
     */
    public static Map<String, Object> messageBroadcastV2(String mserviceUrl, String accountIds, String data) {
        String url = mserviceUrl + MESSAGE_BROADCAST_V2;
        Map<String, String> headers = new HashMap<>();
        Map<String, Object> res = new HashMap<>();
        // Ids are comma-separated; empty pieces are skipped, e.g. "1,,2" sends for 1 and 2 only,
        // and String.split already drops trailing empties. Long.parseLong rejects pieces with
        // spaces such as " 2".
        for (String accountId : accountIds.split(",")) {
            if (StringUtils.isEmpty(accountId)) {
                continue;
            }

            String tenantAlias = DataCenterService.getTenantNumByDCId(Long.parseLong(accountId));
            // A token failure throws KDException out of the loop, so results already collected for
            // earlier accounts are not returned.
            String accessToken = getAccessToken(mserviceUrl, tenantAlias, accountId, false);

            // One header map is reused for every account, so it is cleared and refilled with that
            // account's token and tenant before each post.
            headers.clear();
            headers.put("accessToken", accessToken);
            headers.put("tenantAlias", tenantAlias);

            // commonPostJson converts an IOException into its stack-trace text, so one failing
            // account does not stop the rest.
            res.put(accountId, commonPostJson(url, headers, data));
        }
        return res;
    }

    /**
     * Fetches a token for the account's tenant, then sends a GET to the delete path and returns
     * the raw body without checking a success flag.
     */
    public static String messageDeleteV2(String mserviceUrl, String accountId, String msgId) {
        String url = mserviceUrl + String.format(MESSAGE_DELETE_V2, msgId);
        String tenantAlias = DataCenterService.getTenantNumByDCId(Long.parseLong(accountId));
        String accessToken = getAccessToken(mserviceUrl, tenantAlias, accountId, false);
        Map<String, String> headers = new HashMap<>();
        headers.put("accessToken", accessToken);
        headers.put("tenantAlias", tenantAlias);
        return HttpClientUtils.get(url, headers, null);
    }

    /**
     * Same flow as messageDeleteV2 but against the search path; the body is returned unparsed.
     */
    public static String searchMessage(String mserviceUrl, String accountId, String msgId) {
        String url = mserviceUrl + String.format(MESSAGE_SEARCH, msgId);
        String tenantAlias = DataCenterService.getTenantNumByDCId(Long.parseLong(accountId));
        String accessToken = getAccessToken(mserviceUrl, tenantAlias, accountId, false);
        Map<String, String> headers = new HashMap<>();
        headers.put("accessToken", accessToken);
        headers.put("tenantAlias", tenantAlias);

        return HttpClientUtils.get(url, headers, null);
    }

    /**
     * Posting wrapper that never throws IOException; the failure is returned as stack-trace text
     * in place of a response body.
     */
    private static String commonPostJson(String url, Map<String, String> headers, String data) {
        try {
            return HttpClientUtils.postjson(url, headers, data);
        } catch (IOException e) {
            return ExceptionUtils.getExceptionStackTraceMessage(e);
        }
    }

    /**
     * 发送公告
     */
    public static boolean messageBroadcast(String mserviceUrl, String accessToken, String tenantAlias, String accountIds, String title, String msg, String sendTime, String endTime, String msgCode) throws IOException {
        //连接超时5000ms
        int connectionTimeout = 5000;
        //等待二方系统响应时间
        int readTimeout = 20000;

        // Version-1 broadcast: the caller supplies an existing token, and all message fields
        // travel in one JSON body.
        String url = mserviceUrl + MESSAGE_BROADCAST;
        // Initial capacity 0 only sizes the map; it grows on the first put.
        Map<String, String> headers = new HashMap<>(0);
        headers.put("accessToken", accessToken);
        headers.put("tenantAlias", tenantAlias);

        JSONObject data = new JSONObject();
        data.put("title", title);
        data.put("msgCode", msgCode);
        data.put("message", msg);
        data.put("sendTime", sendTime);
        data.put("endTime", endTime);
        data.put("accountIds", accountIds);
        // Uses its own timeouts, 5000 ms to connect and 20000 ms to read, while the other posts
        // use the HttpClientUtils defaults.
        String resp = HttpClientUtils.postjson(url, headers, data.toJSONString(), connectionTimeout, readTimeout);
        LOGGER.info(String.format("message broadcast resp : %s", resp));

        // Success requires a JSON body whose "success" field is Boolean true; a missing field or
        // an empty body counts as failure.
        boolean result = parsePostResult(resp);
        if (!result) {
            // An empty body gets its own message, because there is no JSON to read message and
            // errorCode from.
            if (Strings.isEmpty(resp)) {
                throw new IOException("broadcast error, no response.");
            }
            JSONObject obj = JSON.parseObject(resp);
            throw new IOException(String.format("broadcast error, message[%s], errorCode[%s]", obj.getString("message"), obj.getString("errorCode")));
        }
        // Failures always leave by IOException, so a normal return is always true.
        return true;
    }

    /**
     * 删除公告
     */
    public static boolean messageDelete(String mserviceUrl, String accessToken, String tenantAlias, String accountIds, String msgCode) throws IOException {
        String url = mserviceUrl + MESSAGE_DELETE;
        Map<String, String> headers = new HashMap<>(0);
        headers.put("accessToken", accessToken);
        headers.put("tenantAlias", tenantAlias);

        JSONObject data = new JSONObject();
        data.put("msgCode", msgCode);
        data.put("accountIds", accountIds);
        String resp = HttpClientUtils.postjson(url, headers, data.toJSONString());
        LOGGER.info(String.format("message delete response : %s", resp));

        // On failure the server's message and errorCode are copied into the IOException text.
        if (!parsePostResult(resp)) {
            JSONObject obj = JSON.parseObject(resp);
            throw new IOException(String.format("delete message failed, message[%s], errorCode[%s]", obj.getString("message"), obj.getString("errorCode")));
        }
        return true;
    }

    /**
     * Example: {"success":true} gives true; {"success":false}, a body without the key, null or ""
     * give false.
     */
    private static boolean parsePostResult(String resp) {
        boolean result = false;
        if (!Strings.isEmpty(resp)) {
            JSONObject obj = JSON.parseObject(resp);
            result = Boolean.TRUE.equals(obj.getBoolean("success"));
        }
        return result;
    }

    /**
     * Probes every relevant data center by requesting a token; it returns normally only when each
     * request succeeds.
     */
    public static void checkCosmicIsAlive(Long envId, String dcIds) throws Exception {
        // The environment id is first passed through BGUtils.getBlueClusterId, and that cluster's
        // service URL is used for all probes.
        Long newEnvId = BGUtils.getBlueClusterId(envId, true);
        String mserviceUrl = EnvironmentService.getMserviceUrl(newEnvId);
        try {
            // A null dcIds means probe all enabled data centers grouped by tenant; otherwise
            // sortDCIds groups the given id string.
            if (Objects.isNull(dcIds)) {
                // 获取该环境下启用的数据中心
                Map<String, Set<Long>> enableDC = EnvironmentService.getEnableDC(newEnvId);
                if (enableDC.isEmpty()) {
                    throw new Exception(ResManager.loadKDString("集群下无启用数据中心。", "MserviceApiUtil_0", "bos-mc-core", new Object[0]));
                }
                // The returned set is ignored; failures reach this method only as the KDException
                // rethrown by the per-tenant probe.
                checkCosmicIsAlive(mserviceUrl, enableDC);
            } else {
                checkCosmicIsAlive(mserviceUrl, DataCenterService.sortDCIds(dcIds));
            }
        } catch (KDException e) {
            // The error code is a numeric string set by getAccessToken; 626 is its catch-all code
            // for non-IO failures. It gets a specific hint to publish the cluster and restart,
            // while 903, 904 and 634 are wrapped as they are.
            String errorCode = e.getErrorCode().getCode();
            int intErrorCode = Integer.parseInt(errorCode);
            if (intErrorCode == 626) {
                throw new Exception(ResManager.loadKDString("获取苍穹数据中心信息失败，请发布集群后重启苍穹服务。", "MserviceApiUtil_1", "bos-mc-core", new Object[0]));
            }
            throw new Exception(e);

        }
    }

    /**
     * Runs the per-tenant probe for each map entry and unions the failing data-center ids.
     */
    public static Set<Long> checkCosmicIsAlive(String mserviceUrl, Map<String, Set<Long>> tenantDCMap) {
        Set<Long> res = new HashSet<>();
        for (Map.Entry<String, Set<Long>> entry : tenantDCMap.entrySet()) {
            res.addAll(checkCosmicIsAlive(mserviceUrl, entry.getKey(), entry.getValue()));
        }
        return res;
    }

    /**
     * Requests a token without extra retries for each data center in turn. getAccessToken reports
     * its failures as KDException, so the first failure is logged, recorded and rethrown, ending
     * the loop.
     */
    public static Set<Long> checkCosmicIsAlive(String mserviceUrl, String tenantNum, Set<Long> dcIds) {
        Set<Long> res = new HashSet<>();
        for (Long dcId : dcIds) {
            try {
                getAccessToken(mserviceUrl, tenantNum, String.valueOf(dcId), false);
            } catch (Exception e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                res.add(dcId);
                if (e instanceof KDException) {
                    throw e;
                }
            }
        }
        return res;
    }

    /**
     * 组装请求头
     *
     * @param accessToken accessToken
     * @param tenantAlias 租户编码
     * @return 请求头map
     */
    public static Map<String, String> getMserviceHeaders(String accessToken, String tenantAlias) {
        // Header set for postMservcieAPI; the token is sent under two key spellings.
        Map<String, String> headers = new HashMap<>();
        headers.put("accessToken", accessToken);
        headers.put("access_token", accessToken);
        headers.put("tenantAlias", tenantAlias);
        return headers;
    }

    /**
     * Accepts either a JSON array or object: "[{\"a\":1}]" yields {"a":1} from element 0, while
     * "{\"a\":1}" fails the array parse and falls back to object parsing. A null input fails at
     * trim, before the try.
     */
    public static JSONObject getJsonObject(String json) {
        json = json.trim();
        JSONObject jsonObject;
        try {
            jsonObject = JSONArray.parseArray(json).getJSONObject(0);
        } catch (Exception ignored) {
            jsonObject = JSONObject.parseObject(json);
        }
        return jsonObject;
    }

    /**
     * 封装苍穹数据中心信息
     *
     * @return Invocation
     */
    public static Invocation getInvocationToken(long dataCenterId) {
        Invocation invocation = InvocationFactory.createByDataCenterId(dataCenterId, true);
        if (Objects.isNull(invocation)) {
            throw new UpdateException(ResManager.loadKDString("调用数据中心对象为空，数据中心id：%s",
                    "MserviceApiUtil_2", "bos-mc-core", dataCenterId));
        }
        try {
            // 获取accessToken
            String accessToken = getAccessToken(invocation, true);
            invocation.setAccessToken(accessToken);
            return invocation;
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("获取accessToken失败, {}",
                    "MserviceApiUtil_11", "bos-mc-core"), e.getMessage(), e);
            throw new UpdateException(ResManager.loadKDString("获取accessToken失败，调用信息：%s",
                    "MserviceApiUtil_3", "bos-mc-core", invocation), e);
        }
    }

    /**
     * 获取tenantNumber和accessToken信息
     *
     * @param tenantId 租户id
     * @param dcId     数据中心id
     * @return JSONObject
     */
    public static JSONObject getCosmicTokenInfo(long tenantId, long dcId) {
        Long clusterId = null;
        String mserviceUrl = null;
        String tenantNumber = null;

        JSONObject res = new JSONObject();

        DynamicObject tenant = BusinessDataServiceHelper.loadSingle("mc_tenants",
                "cluster,billno", new QFilter[]{new QFilter("id", "=", tenantId)});
        // Without a cluster, nothing is added and tenantNumber stays null, so the method returns
        // an empty object at the next check.
        DynamicObject cluster = tenant.getDynamicObject("cluster");
        if (Objects.nonNull(cluster)) {
            clusterId = (Long) cluster.getPkValue();
            res.put("clusterId", clusterId);
            // For a cluster flagged bgcluster, the URL comes from its green cluster only when
            // BGUtils.isExistGreenCluster returns a nonzero id; otherwise mserviceUrl stays null
            // and the method returns after tenantNumber.
            if (cluster.getBoolean("bgcluster")) {
                long greenClusterId = BGUtils.isExistGreenCluster(clusterId);
                if (greenClusterId != 0) {
                    mserviceUrl = EnvironmentService.getMserviceUrl(greenClusterId);
                }
            } else {
                mserviceUrl = EnvironmentService.getMserviceUrl(clusterId);
            }
            tenantNumber = tenant.getString("billno");
        }
        // 数据中心设置的租户编码
        if (StringUtils.isEmpty(tenantNumber)) {
            LOGGER.error(String.format(ResManager.loadKDString("数据中心[%s]所属租户编码为空",
                    "MserviceApiUtil_12", "bos-mc-core"), dcId));
            return res;
        }
        res.put("tenantNumber", tenantNumber);
        if (StringUtils.isEmpty(mserviceUrl)) {
            LOGGER.error(String.format(ResManager.loadKDString("数据中心[%s]未配置域名,请先配置租户-环境对应域名！",
                    "MserviceApiUtil_13", "bos-mc-core"), dcId));
            return res;
        }
        res.put("mserviceUrl", mserviceUrl);
        String accessToken;
        try {
            // Requests with retry enabled; any failure is logged and the object is returned
            // without accessToken.
            accessToken = getAccessToken(mserviceUrl, tenantNumber, String.valueOf(dcId), true);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return res;
        }
        res.put("accessToken", accessToken);
        return res;
    }

    /**
     * 获取accessToken
     */
    public static String getAccessToken(Invocation invocation, boolean retry) {
        // Unpacks the Invocation's URL, tenant alias and data-center id; the id is sent as its
        // decimal string.
        return getAccessToken(invocation.getMserviceUrl(), invocation.getTenantAlias(), String.valueOf(invocation.getDataCenterId()), retry);
    }

    /**
     * 获取accessToken
     */
    public static String getAccessToken(String mserviceUrl, String tenantAlias, String accountId, boolean needRetry) {
        // Uses the default HTTP timeout from HttpsHelper.
        return getAccessToken(mserviceUrl, tenantAlias, accountId, HttpsHelper.getTimeoutDefault(), needRetry);
    }

    /**
     * 获取accessToken
     */
    public static String getAccessToken(String mserviceUrl, String tenantAlias, String accountId,
                                        int timeout, boolean needRetry) {
        try {
            // Empty arguments throw a plain Exception, which the last catch turns into code 626.
            if (StringUtils.isEmpty(mserviceUrl)
                    || StringUtils.isEmpty(tenantAlias)
                    || StringUtils.isEmpty(accountId)) {
                throw new Exception(ResManager.loadKDString("存在参数为空",
                        "MserviceApiUtil_4", "bos-mc-core"));
            }
            String url = mserviceUrl + UPGRADE_LOGIN_API;
            // The body is assembled by string concatenation, e.g.
            // {"accountId":"5","tenantid":"t1"} for account 5 and tenant t1.
            String requestBody = "{\"accountId\":\"" + accountId + "\",\"tenantid\":\"" + tenantAlias + "\"}";

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("tenantAlias", tenantAlias);

            // The tenant is looked up by billno equal to tenantAlias; no match throws and becomes
            // code 626.
            DynamicObjectCollection tenants = OpenApiHelper.getTenants(new QFilter("billno", "=", tenantAlias));
            if (tenants.isEmpty()) {
                throw new Exception(String.format("租户[%s]数据不存在。", tenantAlias));
            }

            // Element 1 of the tenant app entry is the signing input; when it is non-empty, the
            // current millisecond timestamp and a content sign over app value, tenant, account and
            // timestamp are sent as headers. Otherwise the request goes unsigned.
            Object[] tenantApp = OpenApiHelper.getTenantApp(tenants.get(0));
            String appVal = ((String) tenantApp[1]);
            if (StringUtils.isNotEmpty(appVal)) {
                String timestamp = String.valueOf(System.currentTimeMillis());
                String contentSign = OpenApiHelper.createContentSign(appVal, tenantAlias, accountId, timestamp);
                headers.put("timeStamp", timestamp);
                headers.put("contentSign", contentSign);
            }

            // needRetry raises the retry count to 6; otherwise HttpsHelper's default count
            // applies.
            int retryTimes = needRetry ? 6 : HttpsHelper.getRetryTimeDefault();
            String responseJson = HttpsHelper.post(url, headers, requestBody, timeout, retryTimes);
            if (StringUtils.isEmpty(responseJson)) {
                throw new Exception(ResManager.loadKDString("请求返回数据为空",
                        "MserviceApiUtil_5", "bos-mc-core"));
            }
            // A token is returned only when "state" equals "success"; it is read as access_token
            // from the "data" field, which getString serializes whether it is a nested object or a
            // JSON string.
            JSONObject json = JSONObject.parseObject(responseJson);
            String state = json.getString("state");
            if (!"success".equals(state)) {
                throw new Exception(String.format(
                        ResManager.loadKDString("请求返回错误[%s]", "MserviceApiUtil_6", "bos-mc-core"),
                        json.getString("errorMsg")
                ));
            }
            JSONObject data = JSON.parseObject(json.getString("data"));
            return data.getString("access_token");
        } catch (ConnectException e) {
            String message = String.format(
                    ResManager.loadKDString("尝试连接服务地址%s失败，请检查集群服务地址填写是否正确。",
                            "MserviceApiUtil_7", "bos-mc-core"), mserviceUrl);
            ErrorCode errorCode = new ErrorCode(String.valueOf(903), message);
            throw new KDException(errorCode);
        } catch (ConnectTimeoutException e) {
            String message = String.format(
                    ResManager.loadKDString("服务地址%s连接超时，请检查集群服务地址是否填写正确。",
                            "MserviceApiUtil_8", "bos-mc-core"), mserviceUrl);
            ErrorCode errorCode = new ErrorCode(String.valueOf(904), message);
            throw new KDException(errorCode);
        } catch (IOException e) {
            String message = ResManager.loadKDString("获取升级凭证失败，请检查数据中心是否可用或修改数据中心信息后未进行发布。",
                    "MserviceApiUtil_9", "bos-mc-core");
            ErrorCode errorCode = new ErrorCode(String.valueOf(634), message);
            throw new KDException(errorCode);
        } catch (Exception e) {
            ErrorCode error = new ErrorCode(String.valueOf(626),
                    String.format(ResManager.loadKDString("获取苍穹token失败：%1$s(mserviceUrl=%2$s;tenantId=%3$s;accountId=%4$s)",
                            "MserviceApiUtil_10", "bos-mc-core"), e.getMessage(), mserviceUrl, tenantAlias, accountId));
            throw new KDException(error);
        }
    }

    /**
     * Sends a GET with the default timeout and retry count and returns "traceId" (the first
     * traceId header, or "") and "resp" (the body lines joined with the system line separator).
     */
    public static Map<String, String> getUpgradeResp(String url, Map<String, String> headers) throws Exception {
        Map<String, String> res = new HashMap<>();
        String traceId = "";
        String resp = "";
        HttpsHelper httpsHelper = new HttpsHelper(new HttpGet(url), HttpsHelper.getTimeoutDefault()).setHeaders(headers)
                .setRetryTimes(HttpsHelper.getRetryTimeDefault());
        try (CloseableHttpClient client = httpsHelper.createHttpClient();
             CloseableHttpResponse response = client.execute(httpsHelper.getHttpRequest())) {
            Header[] headerArr = response.getHeaders("traceId");
            if (Objects.nonNull(headerArr) && headerArr.length > 0) {
                traceId = headerArr[0].getValue();
            }

            // Body read errors, including a response without an entity, are only logged; "resp"
            // then stays "" while the traceId is still returned.
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                Throwable throwable = null;
                // Closes the reader by hand in the way try-with-resources does: a close failure is
                // added as suppressed to a read failure, or propagates on its own when reading
                // succeeded.
                try {
                    resp = in.lines().collect(Collectors.joining(SystemParam.getLineSeparator()));
                } catch (Throwable throwable1) {
                    throwable = throwable1;
                    throw throwable1;
                } finally {
                    if ((in != null) && (throwable != null)) {
                        try {
                            in.close();
                        } catch (Throwable closeError) {
                            throwable.addSuppressed(closeError);
                        }
                    } else if (in != null) {
                        in.close();
                    }

                }
            } catch (Exception e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            // The client and response are closed by the outer try-with-resources after both values
            // are stored.
            res.put("traceId", traceId);
            res.put("resp", resp);
        }
        return res;
    }

    /**
     * Posts jsonData to the OLAP data-source endpoint with the caller's token and returns the raw
     * body.
     */
    public static String updateOlap(String mserviceUrl, String tenantAlias, String accessToken, String jsonData) throws IOException {
        return postMservcieAPI(mserviceUrl, UPDATE_OLAP_SOURCE, accessToken, tenantAlias, jsonData);
    }

    /**
     * Same as updateOlap but against the budget data-source endpoint.
     */
    public static String updateOlapBudget(String mserviceUrl, String tenantAlias, String accessToken, String jsonData) throws IOException {
        return postMservcieAPI(mserviceUrl, UPDATE_OLAP_BUDGET_SOURCE, accessToken, tenantAlias, jsonData);
    }
}
