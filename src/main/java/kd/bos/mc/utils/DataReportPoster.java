/*
 * Sends improvement-plan usage events for an environment to a remote report service over HTTPS.
 * The constructor picks the project name for the environment, then probes the service through
 * setAvailable, which posts a test body and writes the result into the shared IMPROVEMENT flag.
 * run walks the event list, builds each JSON body through DataReportUtils and sends it with post.
 * Every request is signed with HMAC-SHA256 over the method, path, query, nonce and timestamp, and
 * NONCE_DEFAULT is chosen once per class load and shared by all requests.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.License;

import java.net.URLEncoder;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.MCProperties;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 改进计划数据上报类
 */
public class DataReportPoster implements Runnable {

    private static final Logger LOGGER = LoggerBuilder.getLogger(DataReportPoster.class);

    /**
     * 数据上报服务调用地址
     */
    private static final String API_URL = MCProperties.get("dataReport.url");

    /**
     * 数据上报服务调用key
     */
    private static final String CLIENT_ID = MCProperties.get("dataReport.clientId");

    /**
     * 数据上报服务调用secret
     */
    private static final String APP_SECRET = MCProperties.get("dataReport.clientSecret");

    /**
     * 接口路径
     */
    private static final String PATH = "/laddercs/ladderlog";

    /**
     * 正式项目名称
     */
    private static final String PROJECT = "cosmic_mc";

    /**
     * 测试项目名称
     */
    private static final String PROJECT_TEST = "cosmic_mc_test";

    /**
     * 存储名称
     */
    private static final String STORE = "beacon";

    /**
     * 不是动态变化的参数。固定写死
     */
    private static final String SIGNATURE_HEADERS = "X-Api-TimeStamp,X-Api-Nonce";

    /**
     * 算法
     */
    private static final String ALGORITHM = "HmacSHA256";

    /**
     * 事件：租户设置
     */
    private static final String TENANT_SET = "tenant_set";

    /**
     * 事件：数据中心设置
     */
    private static final String DC_SET = "dc_set";

    /**
     * 事件：安装部署
     */
    private static final String PATCH_INIT = "patch_init";

    /**
     * 事件：升级
     */
    private static final String PATCH_UPGRADE = "patch_upgrade";

    /**
     * 事件：激活license
     */
    private static final String LICENSE_ACTIVE = "license_active";

    /**
     * Set once in the static block; it appears both in the X-Api-Nonce header and in the signed
     * string, so both must read this same constant for the signature to match.
     */
    private static final String NONCE_DEFAULT;

    /**
     * Starts from the system setting and is overwritten by each probe in setAvailable; once a
     * probe fails it stays false, and later setAvailable calls return false without posting.
     */
    private static volatile boolean IMPROVEMENT;

    static {
        NONCE_DEFAULT = Tools.getDistinctRandom(6, 1).get(0);
        IMPROVEMENT = SystemParam.isImprovement();
    }

    private String project;

    private String signature;

    private boolean isAvailable;

    private String url;

    private List<String> events;

    private long envId;

    private Long[] dcIds;

    private List<Long> tenantIds;

    private JSONObject status;

    private List<License> licenses;

    public DataReportPoster(List<String> events, long envId, Long[] dcIds, List<Long> tenantIds, JSONObject status, List<License> licenses) {
        this.project = getProject(envId);
        this.url = API_URL + PATH + "?project=" + project + "&store=" + STORE;
        this.signature = getSignature(envId, getTimestamp());
        this.events = events;
        this.envId = envId;
        this.dcIds = dcIds;
        this.tenantIds = tenantIds;
        this.status = status;
        this.licenses = licenses;
        // Runs last in the constructor and makes an HTTP call whenever IMPROVEMENT is true, so
        // building a poster can block on the network.
        this.isAvailable = setAvailable(envId);
    }


    @Override
    public void run() {

        // Events are handled one by one, and post returns false instead of throwing, so a skipped
        // or failed event does not stop the rest. Strings not matched below, including the
        // patch_init and patch_upgrade constants, reach the default branch and only log an error.
        for (String event : events) {
            String json;
            switch (event) {
                case TENANT_SET:
                    // An envId of 0 skips tenant reporting entirely; otherwise tenantIds take
                    // precedence, and dcIds are used only when tenantIds is null.
                    if (envId == 0L) {
                        break;
                    }
                    if (Objects.nonNull(tenantIds)) {
                        json = DataReportUtils.tenantSetReport(envId, tenantIds);
                    } else if (Objects.nonNull(dcIds)) {
                        json = DataReportUtils.tenantSetReport(envId, dcIds);
                    } else {
                        break;
                    }
                    post(envId, json);
                    break;
                case DC_SET:
                    if (Objects.isNull(dcIds)) {
                        break;
                    }
                    post(envId, DataReportUtils.dcSetReport(dcIds));
                    break;
                case LICENSE_ACTIVE:
                    // Both lists are needed to build the license body; if either is null the event
                    // is silently skipped.
                    if (Objects.isNull(tenantIds) || Objects.isNull(licenses)) {
                        break;
                    }
                    json = DataReportUtils.licenseActiceReport(tenantIds, licenses);
                    post(envId, json);
                    break;
                default:
                    LOGGER.error(ResManager.loadKDString("数据报告失败。未获取到有效的事件类型。", "DataReportPoster_2", "bos-mc-core", new Object[0]));
            }
        }
    }

    /**
     * Returns true only when the response parses as JSON whose description equals "ok". An empty
     * body, an empty response, a non-ok description, a parse error or any exception from the HTTP
     * call is logged and gives false.
     */
    public static boolean post(long envId, String json) {
        if (StringUtils.isEmpty(json)) {
            LOGGER.error("exchange data is empty.");
            return false;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Api-Nonce", NONCE_DEFAULT);
        headers.put("X-Api-SignHeaders", SIGNATURE_HEADERS);
        headers.put("X-Api-ClientID", CLIENT_ID);
        headers.put("X-Api-Auth-Version", "2.0");
        // A fresh timestamp is taken per request, and the same value goes into the header and the
        // signature so the two agree.
        String timestamp = getTimestamp();
        headers.put("X-Api-TimeStamp", timestamp);
        headers.put("X-Api-Signature", getSignature(envId, timestamp));
        //request http
        try {
            String response = HttpsHelper.post(getUrl(envId), headers, json, 1000, 3);
            if (StringUtils.isEmpty(response)) {
                throw new Exception(ResManager.loadKDString("请求返回数据为空", "DataReportPoster_0", "bos-mc-core", new Object[0]));
            }
            JSONObject responseJson = JSONObject.parseObject(response);
            String description = responseJson.getString("description");
            if (!"ok".equals(description)) {
                throw new Exception(String.format(ResManager.loadKDString("请求返回错误[%s]", "DataReportPoster_1", "bos-mc-core", new Object[0]), responseJson.getString("errorMsg")));
            }
        } catch (Exception e) {
            LOGGER.error("data report failed" + e.getMessage());
            return false;
        }
        return true;
    }

    private static String getSignature(long envId, String timestamp) {
        String dstStr = null;
        String charSet = "UTF-8";
        try {
            String path = URLEncoder.encode(PATH, charSet);
            // For a prod environment this gives
            // "POST\n%2Fladdercs%2Fladderlog\nproject=cosmic_mc&store=beacon\nx-api-nonce:"
            // followed by the nonce, then "\nx-api-timestamp:" followed by the timestamp and a
            // final newline; URLEncoder turns each "/" of the path into %2F.
            String orgStr = "POST\n" + path + "\nproject=" + getProject(envId) + "&store=" + STORE + "\nx-api-nonce:" + NONCE_DEFAULT + "\nx-api-timestamp:" + timestamp + "\n";
            Mac sha256 = Mac.getInstance(ALGORITHM);
            SecretKeySpec secretKey = new SecretKeySpec(APP_SECRET.getBytes(charSet), ALGORITHM);
            sha256.init(secretKey);
            byte[] bytes = sha256.doFinal(orgStr.getBytes(charSet));
            StringBuilder sb = new StringBuilder();
            for (byte item : bytes) {
                // Turns each byte into two lowercase hex digits: adding 0x100 forces three hex
                // characters, so 0x0A becomes "10a" and -1 becomes "1ff", and characters 1 to 3
                // keep "0a" and "ff". The 32 MAC bytes give 64 hex characters, which are then
                // Base64-encoded as text.
                sb.append(Integer.toHexString(0x0100 + (item & 0x00FF)), 1, 3);
            }
            dstStr = Base64.getEncoder().encodeToString(sb.toString().getBytes(charSet));
        } catch (Exception e) {
            // On any failure dstStr stays null, and post places that null into the X-Api-Signature
            // header as is.
            LOGGER.error(ResManager.loadKDString("获取签名失败", "DataReportPoster_3", "bos-mc-core", new Object[0]));
        }
        return dstStr;
    }


    private static String getUrl(long envId) {
        return API_URL + PATH + "?project=" + getProject(envId) + "&store=" + STORE;
    }

    /**
     * Milliseconds since the epoch as a decimal string.
     */
    private static String getTimestamp() {
        return String.valueOf(new Date().getTime());
    }

    /**
     * Probes the service with a dummy body and stores the outcome in IMPROVEMENT, so the result
     * affects every later poster in the same JVM.
     */
    public static boolean setAvailable(long envId) {
        if (!IMPROVEMENT) return false;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("testAvailavle", "testAvailavle");
        boolean success = post(envId, jsonObject.toJSONString());
        IMPROVEMENT = success;
        return success;
    }

    public boolean isAvailable() {
        return this.isAvailable;
    }

    /**
     * Only the env type "prod" maps to the production project; any other value, including null,
     * selects the test project. It is looked up again for each URL and signature rather than
     * cached.
     */
    private static String getProject(long envId) {
        String envNumber = EnvironmentService.getEnvNumber(envId);
        String envType = EnvironmentService.getEnvType(envNumber);
        if ("prod".equals(envType)) {
            return PROJECT;
        }
        return PROJECT_TEST;
    }

}
