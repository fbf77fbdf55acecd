/*
 * Acts as a client for an external monitor service: it holds a base URL and credentials, and posts
 * JSON requests to two fixed command paths under that URL. Each request body starts from
 * getBodyWithAuth, which carries a cached username/password map. Responses are parsed as JSON and
 * their status is checked, either through MonitorStatus or through the shared deserializer.
 * Failures of any kind are turned into MonitorInvocationException, and exceptions that are already
 * of that type are passed on unchanged. Both constructors end in initialize, which normalises the
 * URL and password before any request is built.
 */
package kd.bos.mc.monitor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class Monitor {

    public final static int DEFAULT_INTERVAL = 20;
    public final static int DEFAULT_RETRY_TIMES = 30;
    /**
     * Not final because initialize may append a trailing slash to it.
     */
    private String url;
    private final String userName;
    /**
     * Holds the encoded form after construction, so getPassword and the auth map never expose the
     * raw value.
     */
    private String password;
    private int retryInterval = DEFAULT_INTERVAL;
    private int retryTimes = DEFAULT_RETRY_TIMES;
    /**
     * Built lazily by getAuth and then reused for every request.
     */
    private Map<String, String> auth;

    public Monitor(String url, String userName, String password) {
        this.url = url;
        this.userName = userName;
        this.password = password;
        initialize();
    }

    /**
     * Reads the keys "url", "username", "pass", "interval" and "retrytimes". When interval or
     * retrytimes is absent, the defaults 20 and 30 are used; a present value of 0 is kept as 0.
     */
    public Monitor(JSONObject confObj) {
        Objects.requireNonNull(confObj);
        this.url = confObj.getString("url");
        this.userName = confObj.getString("username");
        this.password = confObj.getString("pass");
        Integer interval = confObj.getInteger("interval");
        this.retryInterval = interval == null ? DEFAULT_INTERVAL : interval;
        Integer times = confObj.getInteger("retrytimes");
        this.retryTimes = times == null ? DEFAULT_RETRY_TIMES : times;
        initialize();
    }

    private void initialize() {
        if (!this.url.endsWith("/")) {
            this.url += "/";
        }
        if (!Encrypters.isEncrypted(this.password)) {
            this.password = Encrypters.encode(this.password);
        }
    }

    public String getUrl() {
        return url;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * 获取重试间隔
     *
     * @return 重试间隔，默认：{@value DEFAULT_INTERVAL}
     */
    public int getRetryInterval() {
        return retryInterval;
    }

    /**
     * Only stores the value; nothing in this class reads it when sending requests.
     */
    public void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }

    /**
     * 获取重试次数
     *
     * @return 重试次数，默认：{@value DEFAULT_RETRY_TIMES}
     */
    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    /**
     * monitor请求auth对象，包含username和password两个字段
     *
     * @return auth对象：
     * <pre>
     * {
     *   "username":"xxx",     //用户名
     *   "password":"xxx"      //用户密码
     * }
     * </pre>
     */
    public Map<String, String> getAuth() {
        // Guava's ImmutableMap rejects null values, so a missing username or password throws
        // NullPointerException on the first call.
        if (this.auth != null) {
            return auth;
        }
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put("username", this.userName);
        builder.put("password", this.password);
        this.auth = builder.build();
        return this.auth;
    }

    private static final Logger logger = LoggerBuilder.getLogger(Monitor.class);

    /**
     * 外部monitor的获取集群下所有可用实例信息
     */
    public static final String COMMAND_GET_SERVICE_LIST = "external/getServiceList/";

    /**
     * 外部monitor的滚动重启接口
     */
    public static final String COMMAND_SCROLL_RESTART = "external/scrollRestart/";

    public static final String APPSTORE_URL = "APPSTORE_URL";
    public static final String APP_SPLIT = "appSplit";
    public static final String APP_IDS = "appIds";
    public static final String BOS_LIBS = "BOSLIBS";
    public static final String BIZ_LIBS = "BIZLIBS";
    public static final String TRD_LIBS = "TRDLIBS";
    public static final String CUS_LIBS = "CUSLIBS";
    public static final String LIBS = "libs";
    public static final String DOMAIN = "domain";
    public static final String RUNNING_INSIDE_CONTAINER = "isRunningInsideContainer";

    /**
     * monitor 获取集群信息的完整url
     */
    public String urlGetServiceList() {
        return url + COMMAND_GET_SERVICE_LIST;
    }

    /**
     * monitor 滚动重启的完整url
     */
    public String urlScrollRestart() {
        return url + COMMAND_SCROLL_RESTART;
    }

    /**
     * Returns a new mutable HashMap on each call, so callers can add their own keys without
     * affecting other requests.
     */
    public Map<String, Object> getBodyWithAuth() {
        Map<String, Object> body = new HashMap<>();
        body.put("auth", getAuth());
        return body;
    }


    /**
     * 连通性测试
     */
    public void isConnectable() throws Exception {
        // Kept outside the try block so the error log can include whatever response was received
        // before a failure.
        String response = StringUtils.getEmpty();
        try {
            response = HttpsHelper.post(urlGetServiceList(), null, JSON.toJSONString(
                    getBodyWithAuth()));
            JSONObject object = JSON.parseObject(response);
            // A well-formed JSON reply with a non-success status is reported using the status
            // description parsed from that reply.
            if (!MonitorStatus.success(object)) {
                MonitorStatus status = MonitorStatus.parse(object);
                logger.error("response status error. response is {}.", response);
                throw new MonitorInvocationException(
                        ResManager.loadKDString("monitor返回状态信息异常。%s", "Monitor_0", "bos-mc-core",
                                status.getDesc())
                );
            }
        } catch (JSONException ex) {
            logger.error("解析返回信息异常", ex);
            String message = ResManager.loadKDString("解析返回信息异常,请检查地址信息是否正确", "Monitor_1",
                    "bos-mc-core");
            String errMsg = ex.getMessage();
            // The parse error text is matched against HTTP status phrases to pick a more specific
            // localised message; anything unmatched keeps the generic address-check message.
            if (errMsg.contains("503 Service Unavailable")) {
                message = ResManager.loadKDString("没有可用的服务器来处理这个请求", "Monitor_2", "bos-mc-core");
            } else if (errMsg.contains("502 Bad Gateway")) {
                message = ResManager.loadKDString("服务器在尝试处理请求时未收到正确响应", "Monitor_4", "bos-mc-core");
            } else if (errMsg.contains("500 Internal Server ErrorWeb")) {
                message = ResManager.loadKDString("服务器遇到了一个未知的错误，导致它无法完成对请求的处理", "Monitor_5",
                        "bos-mc-core");
            } else if (errMsg.contains("501 Not Implemented")) {
                message = ResManager.loadKDString("服务器无法支持或识别请求方法", "Monitor_6", "bos-mc-core");
            } else if (errMsg.contains("504 Gateway Timeout")) {
                message = ResManager.loadKDString("请求超时", "Monitor_7", "bos-mc-core");
            }
            throw new MonitorInvocationException(message);
        } catch (Exception e) {
            // The exception thrown for a bad status above is also caught here, so it is rethrown
            // untouched rather than being wrapped a second time.
            if (e instanceof MonitorInvocationException) {
                throw e;
            }
            logger.error(
                    "try connect error. url is {}, username is {}, response is {}",
                    new Object[]{url, userName, response, e});

            throw new MonitorInvocationException(e.getMessage());
        }


    }


    /**
     * Comma-joined list of the property keys, in the same format that getServiceList accepts, e.g.
     * "APPSTORE_URL,appSplit,appIds,isRunningInsideContainer,...".
     */
    public static final String REQUIRED_PROPERTIES = String.join(",", APPSTORE_URL, APP_SPLIT,
            APP_IDS, RUNNING_INSIDE_CONTAINER,
            BOS_LIBS,
            BIZ_LIBS, TRD_LIBS, CUS_LIBS,
            LIBS, DOMAIN);

    //此类型取自SystemParam
    private static final String restartType = SystemParam.getMcMonitorRestartType();

    //此类型取自SystemParam
    private static final String parallelType = SystemParam.getMcMonitorParallelType();

    /**
     * Package-private instance field holding the shared deserializer instance, used by
     * getServiceList and scrollRestart.
     */
    MonitorResponseDeserializer deserializer = MonitorResponseDeserializer.getInstance();

    /**
     * 用于判断服务是否在容器里
     *
     * @return 是否在容器中
     */
    public boolean isRunningInsideContainer() {
        try {
            List<InstanceInfo> serviceList = getServiceList(RUNNING_INSIDE_CONTAINER);
            if (serviceList == null || serviceList.isEmpty()) {
                return false;
            }
            for (InstanceInfo info : serviceList) {
                Map<String, String> properties = info.getProperties();
                String value = properties.getOrDefault(RUNNING_INSIDE_CONTAINER, "false");
                if (Boolean.parseBoolean(value)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            logger.error("get prop isRunningInsideContainer failure.", e);
            return false;
        }
    }


    public List<InstanceInfo> getServiceList() throws Exception {
        return getServiceList(null);
    }
    /**
     * 获取monitor集群下所有可用实例信息
     *
     * @param requiredProperties 需要的 property, 为空时获取所有，多个属性使用英文逗号分割
     * @return 可用实例信息
     * @throws Exception 获取异常
     */
    public List<InstanceInfo> getServiceList(String requiredProperties) throws Exception {
        String url = urlGetServiceList();
        Map<String, Object> body = getBodyWithAuth();
        // For null or empty input the "properties" key is left out, so the monitor returns every
        // property.
        if (StringUtils.isNotEmpty(requiredProperties)) {
            body.put("properties", requiredProperties);
        }
        String response = StringUtils.getEmpty();

        try {
            response = HttpsHelper.post(url, null, JSON.toJSONString(body));
            JSONObject object = JSON.parseObject(response);
            deserializer.checkStatus(object);
            return deserializer.deserialize(object);
        } catch (Exception e) {
            // The response text, which stays empty if the post itself failed, is included in the
            // wrapped message to help diagnose the failure.
            if (e instanceof MonitorInvocationException) {
                throw e;
            }

            throw new MonitorInvocationException(String.format(
                    ResManager.loadKDString("接口：%1$s调用异常，返回值%2$s", "Monitor_3", "bos-mc-core"), url,
                    response),
                    e);
        }
    }


    /**
     * Sends the app names together with the restart and parallel types read at class load. Only
     * the reply status is checked; the body of a successful reply is ignored.
     */
    public void scrollRestart(Set<String> selectApps) throws Exception {
        String url = urlScrollRestart();
        Map<String, Object> body = getBodyWithAuth();
        body.put("scrollRestartForm", getScrollRestartForm(selectApps));
        String response = StringUtils.getEmpty();
        try {
            response = HttpsHelper.post(url, null, JSON.toJSONString(body));
            JSONObject object = JSON.parseObject(response);
            deserializer.checkStatus(object);
        } catch (Exception e) {
            if (e instanceof MonitorInvocationException) {
                throw e;
            }
            throw new MonitorInvocationException(String.format(
                    ResManager.loadKDString("接口：%1$s调用异常，返回值%2$s", "Monitor_3", "bos-mc-core"), url,
                    response),
                    e);
        }

    }

    private Map<String, Object> getScrollRestartForm(Set<String> selectApps) {
        Map<String, Object> result = new HashMap<>();
        result.put("restartType", restartType);
        result.put("parallelType", parallelType);
        result.put("selectAppNames", selectApps);
        return result;
    }

    /**
     * Pairs each library property key with a mapped directory name. For the first four constants
     * the key is the upper-case Monitor constant and the directory is a short code. LIBS and
     * DOMAIN are the reverse: the key is an upper-case literal and the directory is the lower-case
     * Monitor constant.
     */
    enum Library {
        BOS_LIBS(Monitor.BOS_LIBS, "bos"),
        BIZ_LIBS(Monitor.BIZ_LIBS, "biz"),
        TRD_LIBS(Monitor.TRD_LIBS, "trd"),
        CUS_LIBS(Monitor.CUS_LIBS, "cus"),
        LIBS("LIBS", Monitor.LIBS),
        DOMAIN("DOMAIN", Monitor.DOMAIN);

        final String prop;
        final String mapDir;

        Library(String prop, String mapDir) {
            this.prop = prop;
            this.mapDir = mapDir;
        }
    }
}
