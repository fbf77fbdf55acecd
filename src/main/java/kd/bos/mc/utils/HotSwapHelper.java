/*
 * Client for the hot-deploy endpoint of one service instance. The constructor takes the URL,
 * access token, tenant alias and data center id from an Invocation and fills the shared headers
 * and request body. setIsv and setArgs add to that body; deploy then posts the whole body with
 * opType "deploy", and must follow setArgs or it throws. init posts a separate smaller body, and
 * handle turns every response that lacks success=true into an exception.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.core.api.model.Invocation;
import kd.bos.mc.mode.Jar;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class HotSwapHelper {

    private long dcId;
    private String isv = "kingdee";
    private String app;
    private String api;
    /**
     * Headers and body accumulate across calls on the same instance and are resent by each deploy.
     */
    private Map<String, String> headers = new HashMap<>();
    private Map<String, Object> body = new HashMap<>();
    private static final Logger LOGGER = LoggerBuilder.getLogger(HotSwapHelper.class);

    private static final String API_SUFFIX = "/api/deploy/deployJar.do";
    private static final String PARAM_OP_TYPE = "opType";
    private static final String PARAM_TENANT_NUMBER = "tenant";
    private static final String PARAM_DC_ID = "accountid";
    private static final String PARAM_ISV = "isv";
    private static final String PARAM_APP = "app";
    private static final String PARAM_ARGS = "args";
    private static final String PARAM_URL = "url";
    private static final String RESP_SUCCESS = "success";
    private static final String RESP_DATA = "data";
    private static final String RESP_ERROR = "error";

    /**
     * Each constant holds the opType string sent to the endpoint.
     */
    private enum OpType {

        DEPLOY("deploy"),

        INIT("init"),

        ENABLE("enable"),

        DISABLE("disable"),

        CLEAR("clear");

        private String value;

        OpType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public HotSwapHelper(Invocation invocation) {
        this.dcId = invocation.getDataCenterId();
        this.api = invocation.getMserviceUrl() + API_SUFFIX;
        this.app = StringUtils.getEmpty();
        this.headers.put("accessToken", invocation.getAccessToken());
        this.headers.put("tenantAlias", invocation.getTenantAlias());
        // The data center id is sent as text, e.g. 123 becomes "123".
        this.body.put(PARAM_DC_ID, String.valueOf(invocation.getDataCenterId()));
        this.body.put(PARAM_TENANT_NUMBER, invocation.getTenantAlias());
        this.body.put(PARAM_APP, app);
    }

    /**
     * Updates both the field and the body entry, so the isv value is sent only after this is
     * called.
     */
    public void setIsv(String isv) {
        this.isv = isv;
        this.body.put(PARAM_ISV, isv);
    }

    /**
     * Each jar becomes one {"url": ...} entry built from the store address, the jar's output path
     * and its name joined with File.separator, then passed through CommonUtils.getUrlPath. A
     * second call replaces the earlier args.
     */
    public JSONArray setArgs(String appStoreUrl, List<Jar> jarZips) throws Exception {
        if (StringUtils.isEmpty(appStoreUrl)) {
            throw new Exception(ResManager.loadKDString("应用仓库地址为空", "HotSwapHelper_0", "bos-mc-core"));
        }
        if (jarZips.isEmpty()) {
            throw new Exception(ResManager.loadKDString("更新内容为空", "HotSwapHelper_1", "bos-mc-core"));
        }
        JSONArray args = new JSONArray();
        for (Jar jar : jarZips) {
            JSONObject arg = new JSONObject();
            String url = CommonUtils.getUrlPath(appStoreUrl + File.separator + jar.getOutPath() + File.separator + jar.getName());
            arg.put(PARAM_URL, url);
            args.add(arg);
        }
        this.body.put(PARAM_ARGS, args);

        return args;
    }

    public void deploy() throws Exception {
        this.body.put(PARAM_OP_TYPE, OpType.DEPLOY.getValue());
        // The presence of args is the only proof that setArgs ran.
        if (Objects.isNull(this.body.get(PARAM_ARGS))) {
            throw new Exception(ResManager.loadKDString("目标地址为空或未设置args参数(setArgs)", "HotSwapHelper_2", "bos-mc-core"));
        }
        handle(HttpClientUtils.postjson(this.api, this.headers, JSONObject.toJSONString(this.body)));
    }

    public void init() throws Exception {
        // init sends only opType, tenant and account id, none of the app, isv or args values.
        Map<String, String> initBody = new HashMap<>();
        initBody.put(PARAM_OP_TYPE, OpType.INIT.getValue());
        initBody.put(PARAM_TENANT_NUMBER, (String) this.body.get(PARAM_TENANT_NUMBER));
        initBody.put(PARAM_DC_ID, (String) this.body.get(PARAM_DC_ID));
        LOGGER.info(ResManager.loadKDString("开始调用热部署init接口", "HotSwapHelper_7", "bos-mc-core"));
        handle(HttpClientUtils.postjson(this.api, this.headers, JSONObject.toJSONString(initBody)));
    }

    /**
     * Returns normally only for a JSON object whose success is true; empty, non-JSON, success-less
     * and failed responses each raise a message with the api, raw text or the "error" field.
     */
    private void handle(String json) throws Exception {
        if (StringUtils.isEmpty(json)) {
            throw new Exception(String.format(ResManager.loadKDString("请求返回为空：%s", "HotSwapHelper_3", "bos-mc-core"), this.api));
        }
        if (!JSONObject.isValidObject(json)) {
            throw new Exception(String.format(ResManager.loadKDString("请求返回非json：%s", "HotSwapHelper_4", "bos-mc-core"), json));
        }
        JSONObject data = JSONObject.parseObject(json);
        if (Objects.isNull(data) || Objects.isNull(data.get(RESP_SUCCESS))) {
            throw new Exception(String.format(ResManager.loadKDString("请求异常：%s", "HotSwapHelper_5", "bos-mc-core"), json));
        }
        if (!data.getBoolean(RESP_SUCCESS)) {
            throw new Exception(String.format(ResManager.loadKDString("请求失败：%s", "HotSwapHelper_6", "bos-mc-core"), data.get(RESP_ERROR)));
        }
    }

    public String getApi() {
        return api;
    }
}
