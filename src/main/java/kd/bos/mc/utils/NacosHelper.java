/*
 * Wraps a Nacos configuration client whose connection settings come from either a record with url,
 * namespace, username and password fields, or a compact connection string. Each constructor first
 * fills the shared properties and then builds the client. Building the client first makes sure the
 * target namespace exists, listing namespaces through the console API and creating the namespace
 * by POST if it is absent. Config reads, publishes and removals go to the client. The connectivity
 * test and the history query instead log in over HTTP to get an access token.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.PropertyKeyConst;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.ConfigType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class NacosHelper {

    /**
     * Holds the server address, namespace, username and decoded password, which every HTTP call
     * and the client factory read.
     */
    protected Properties properties;
    /**
     * Built once per instance; shutdown releases it.
     */
    protected ConfigService service;

    private static final String TEST_DATA_ID = "mc.test.nacos";
    private static final String NODE_PROP = "prop";
    private static final String VALUE_EMPTY = "{nil}";
    /**
     * Passed to the client as the getConfig timeout in milliseconds.
     */
    private static final long TIMEOUT_DEFAULT = 1000;

    private static final String NAMESPACE_QUERY = "/nacos/v1/console/namespaces";
    private static final String AUTHENTICATION = "/nacos/v1/auth/login";
    private static final String ALL_CONFIGS_QUERY = "/nacos/v2/cs/history/configs";
    /**
     * Every placeholder gets the same namespace string, so for namespace "dev" the id, name and
     * description are all "dev".
     */
    private static final String PARAMS = "?customNamespaceId=${namespace}&namespaceName=${namespace}&namespaceDesc=${namespace}";

    private static final Logger LOGGER = LoggerBuilder.getLogger(ProcessHelper.class);

    private NacosHelper() {
    }

    public NacosHelper(DynamicObject data) throws Exception {
        // Properties must be assigned before the client is built, because namespace setup reads
        // them.
        this.properties = getProperties(data);
        this.service = createConfigService();
    }

    public NacosHelper(String configUrl) throws Exception {
        this.properties = getProperties(configUrl);
        this.service = createConfigService();
    }

    /**
     * The namespace check runs before the factory call, so a failure to list or create the
     * namespace aborts construction.
     */
    protected ConfigService createConfigService() throws Exception {
        initNamespaces();
        return NacosFactory.createConfigService(properties);
    }

    /**
     * Publishes a throwaway entry under a fixed data id and group, with the address and namespace
     * as content. The finally block removes that entry even when the auth check or the publish
     * throws.
     */
    public void test() throws Exception {
        String url = properties.getProperty(PropertyKeyConst.SERVER_ADDR);
        String namespace = properties.getProperty(PropertyKeyConst.NAMESPACE);
        try {
            if (StringUtils.isEmpty(getAccessToken())) {
                throw new Exception("Auth failed.");
            }
            publishConfig(TEST_DATA_ID, NODE_PROP, url + "/" + namespace, ConfigType.getDefaultType().getType());
        } finally {
            removeConfig(TEST_DATA_ID, NODE_PROP);
        }
    }

    public String getConfig(String dataId, String group) throws Exception {
        return service.getConfig(dataId, group, TIMEOUT_DEFAULT);
    }

    public void publishConfig(String dataId, String group, String content, String type) throws Exception {
        service.publishConfig(dataId, group, content, type);
    }

    public void removeConfig(String dataId, String group) throws Exception {
        service.removeConfig(dataId, group);
    }

    public void shutdown() throws Exception {
        service.shutDown();
    }

    private Properties getProperties(DynamicObject data) {
        String realNacosServerAddress = data.getString("url");
        String url = realNacosServerAddress.replaceAll("(file|http|https):[\\\\/]+", StringUtils.getEmpty())
            .replace("/", StringUtils.getEmpty());
        String namespace = data.getString("namespace");
        String username = data.getString("username");
        String psd = data.getString("password");
        // The stored password is encoded, and it is decoded before it goes into the properties.
        String psd2 = Encrypters.decode(psd);

        Properties properties = new Properties();
        properties.setProperty(PropertyKeyConst.SERVER_ADDR, url);
        properties.setProperty(PropertyKeyConst.NAMESPACE, namespace);
        properties.setProperty(PropertyKeyConst.USERNAME, username);
        properties.setProperty(PropertyKeyConst.PASSWORD, psd2);

        return properties;
    }

    private Properties getProperties(String configUrl) throws Exception {
        Properties properties = new Properties();
        // configUrl: ip:port/namespace?user=username&password=****
        int addressIdx = configUrl.indexOf("?");
        if (addressIdx == -1) {
            throw new Exception("Invalid nacos url: " + configUrl);
        }
        String serverAddressAndNs = configUrl.substring(0, addressIdx);
        int nsIdx = serverAddressAndNs.indexOf("/");
        if (nsIdx == -1) {
            throw new Exception("Invalid nacos url: " + configUrl);
        }
        properties.setProperty(PropertyKeyConst.SERVER_ADDR, serverAddressAndNs.substring(0, nsIdx));
        properties.setProperty(PropertyKeyConst.NAMESPACE, serverAddressAndNs.substring(nsIdx + 1, addressIdx));

        String uriQuery = configUrl.substring(addressIdx + 1);
        // A value keeps any further "=" because each part splits at its first one; a repeated key
        // keeps its last value.
        String[] queries = uriQuery.split("&");
        Map<String, String> params = new HashMap<>();
        for (String query : queries) {
            int idx = query.indexOf("=");
            // query parts without '=' are ignored
            if (idx != -1) {
                params.put(query.substring(0, idx), query.substring(idx + 1));
            }
        }
        // If the "user" key is absent, the null value makes Properties throw NullPointerException.
        properties.setProperty(PropertyKeyConst.USERNAME, params.get("user"));
        properties.setProperty(PropertyKeyConst.PASSWORD, Encrypters.decode(params.get("password")));

        return properties;
    }

    private void initNamespaces() throws Exception{
        String namespace = properties.getProperty(PropertyKeyConst.NAMESPACE);
        List<String> namespaces = getNamespaces();
        // The list holds namespace ids, so an existing namespace skips creation.
        if (namespaces.contains(namespace)) {
            return;
        }

        String url = properties.getProperty(PropertyKeyConst.SERVER_ADDR);
        String username = properties.getProperty(PropertyKeyConst.USERNAME);
        String psd = properties.getProperty(PropertyKeyConst.PASSWORD);
        String params = PARAMS.replace("${namespace}", namespace);
        String real = url + NAMESPACE_QUERY + params;
        Map<String, Object> body = new HashMap<>();
        body.put("username", username);
        body.put("password", psd);

        String resp = HttpsHelper.post(real, new HashMap<>(), body, HttpsHelper.getTimeoutDefault(), HttpsHelper.getRetryTimeDefault());
        // Only a body of "true", in any case, counts as success, and any other response aborts
        // with the raw response in the message.
        boolean success = Boolean.parseBoolean(resp);
        if (!success) {
            LOGGER.error("API: " + url + NAMESPACE_QUERY);
            throw new Exception(String.format(ResManager.loadKDString("创建命名空间失败。响应结果：%s", "McDeployServiceNacosImpl_4", "bos-mc-core", new Object[0]), resp));
        }
    }

    /**
     * The response must be a JSON object whose "data" array holds objects with a "namespace"
     * field, and those ids are collected in order. An empty body or a JSON parse error becomes an
     * Exception with a localized message.
     */
    private List<String> getNamespaces() throws Exception {
        String url = properties.getProperty(PropertyKeyConst.SERVER_ADDR);
        String resp = HttpsHelper.get(url + NAMESPACE_QUERY);
        if (StringUtils.isEmpty(resp)) {
            throw new Exception(ResManager.loadKDString("获取命名空间列表响应为空，请检查Nacos服务。", "McDeployServiceNacosImpl_5", "bos-mc-core", new Object[0]));
        }
        try {
            JSONObject info = JSONObject.parseObject(resp);
            JSONArray namespaces = info.getJSONArray("data");
            List<String> rs = new ArrayList<>(namespaces.size());
            for (Object o : namespaces) {
                JSONObject ns = (JSONObject) o;
                rs.add(ns.getString("namespace"));
            }
            return rs;
        } catch (JSONException e) {
            LOGGER.info(String.format("Response from remote: %s", e.getMessage()));
            throw new Exception(String.format(ResManager.loadKDString("获取命名空间列表响应异常。", "McDeployServiceNacosImpl_6", "bos-mc-core", new Object[0])), e);
        }
    }

    /**
     * Logs in again on every call and passes the alias as the namespace id, then returns the raw
     * response body of the history query.
     */
    public String getConfigs(String alias) throws Exception {
        String accessToken = getAccessToken();
        String url = properties.getProperty(PropertyKeyConst.SERVER_ADDR);
        return HttpsHelper.get(url + ALL_CONFIGS_QUERY + "?namespaceId=" + alias + "&accessToken=" + accessToken);
    }

    /**
     * Returns an empty string when the login response is empty or cannot be parsed, and does not
     * throw. If the JSON lacks "accessToken", getString yields null.
     */
    private String getAccessToken() throws Exception {
        String url = properties.getProperty(PropertyKeyConst.SERVER_ADDR);
        Map<String, Object> body = new HashMap<>();
        body.put("username", properties.get(PropertyKeyConst.USERNAME));
        body.put("password", properties.get(PropertyKeyConst.PASSWORD));
        String resp = HttpsHelper.post(url + AUTHENTICATION, new HashMap<>(), body, HttpsHelper.getTimeoutDefault(), HttpsHelper.getRetryTimeDefault());
        if (StringUtils.isEmpty(resp)) {
            return StringUtils.getEmpty();
        }

        try {
            JSONObject info = JSONObject.parseObject(resp);
            return info.getString("accessToken");
        } catch (Exception e) {
            LOGGER.info("Login to nacos failed, error: {}", e.getMessage());
            return StringUtils.getEmpty();
        }
    }

    /**
     * Returns the fixed "{nil}" marker string.
     */
    public static String getValueEmpty() {
        return VALUE_EMPTY;
    }
}
