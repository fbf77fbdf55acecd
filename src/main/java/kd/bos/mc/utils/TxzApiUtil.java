/*
 * Fetches product licenses from remote license servers over HTTPS GET and turns the JSON replies
 * into lists of maps keyed "content" (plus "code" for full downloads). Standard instances follow a
 * build, poll-progress and download sequence on the main API, with each reply checked by
 * getRespJson against "errcode". ISV, OEM and OEM-DEV flows call the separate ISV API and are
 * checked by getIsvRespJson against "code" 200. downloadLicenseInfo chooses the flow from the
 * serial number text, and tenant caches are decrypted through LicenseCacheImpl. Every request
 * shares one timeout, read from SystemParam once at class load.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.LicenseCacheImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.mode.Tenant;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 企业云开放平台api对接
 */
public class TxzApiUtil {

    // 实例编码
    public static final String PARAM_PRODUCT_CODE = "prod_inst_code";

    // 生成全部许可
    private static final String LICENSE_BUILD_ALL = "/kdproduct/prod_env/license/build";
    // 生成全部许可进度
    private static final String LICENSE_PROCESS_ALL = "/kdproduct/prod_env/license/build_process";
    // 下载全部许可
    private static final String LICENSE_DOWNLOAD_ALL = "/kdproduct/prod_env/license/download";
    // 校验产品SN
    private static final String LICENSE_SN = "/kdproduct/check/product/sn";
    // 校验产品SN和CD KEY是否匹配
    private static final String LICENSE_SN_CD_KEY = "/kdproduct/inst/info";
    // 通过SN获取实例编码
    private static final String LICENSE_ISV_CODE = "/license/getproductinstancecode";
    // 通过SN和实例获取ISV许可
    private static final String LICENSE_ISV_DOWNLOAD = "/license/devlicense";
    // 通过SN获取实例编码
    private static final String LICENSE_OEM_CODE = "/license/getoeminstancecode";
    // 通过SN和实例获取OEM许可
    private static final String LICENSE_OEM_DOWNLOAD = "/license/oemlicense";
    // 通过OEM-DEV-SN获取实例编码
    private static final String LICENSE_OEM_DEV_CODE = "/license/getdevoeminstancecode";
    // 通过OEM-DEV-SN和实例获取OEM-DEV许可
    private static final String LICENSE_OEM_DEV_DOWNLOAD = "/license/devoemlicense";

    // 查询清单次数限制，每秒一次
    private static final int LICENSE_RETRY_TIMES = 10;
    // 读取错误信息
    private static final String ERR_CODE = "errcode";
    /**
     * getRespJson and getIsvRespJson both read DESC_CN first and fall back to DESC when looking
     * for an error message.
     */
    private static final String DESC_CN = "description_cn";
    private static final String DESC = "description";
    // 返回成功码
    private static final int ERR_CODE_SUCCESS = 0;
    // SN未找到
    private static final int ERR_CODE_SN_NOT_FOUND = 4064;
    // 接口调用超时时间
    private static final int GET_LICENSE_TIMEOUT = SystemParam.getMcGetLicenseTimeout();

    private static final Logger LOGGER = LoggerBuilder.getLogger(TxzApiUtil.class);

    /**
     * 下载全部许可
     * @param ls 许可服务器对象
     * @param code 实例编码
     * @return List<Map<String, Object>>
     * @throws Exception Exception
     */
    public static List<Map<String, Object>> downloadLicenses(LicenseSource ls, String code) throws Exception {
        // Fails before any request is sent when the source has no main API address, because the
        // build, progress and download calls below all share this base.
        String api = ls.getApi();
        if (StringUtils.isEmpty(api)) {
            throw new Exception(ResManager.loadKDString("许可服务器地址为空，请确认许可来源。",
                    "TxzApiUtil_0", "bos-mc-core"));
        }
        // The build, progress and download requests all reuse this query string; only the progress
        // call appends job_id to it.
        String params = "?client_id=${clientId}&client_secret=${clientSecret}&prod_inst_code=${productInstanceId}"
                .replace("${clientId}", ls.getClientId())
                .replace("${clientSecret}", ls.getClientSecret())
                .replace("${productInstanceId}", code);
        // 生成许可
        String url = api + LICENSE_BUILD_ALL;
        LOGGER.info(String.format(ResManager.loadKDString(
                "从%1$s制作许可，当前API：%2$s",
                "TxzApiUtil_9", "bos-mc-core"), ls.getDescription(), url));
        // getRespJson throws on any non-zero errcode, so reaching the null check means the build
        // request was accepted but may still lack a job.
        JSONObject res = getRespJson(HttpsHelper.get(url + params, GET_LICENSE_TIMEOUT));
        if (Objects.isNull(res.get("data"))) {
            throw new Exception(ResManager.loadKDString("制作许可未返回任务ID",
                    "TxzApiUtil_1", "bos-mc-core"));
        }
        // An empty job_id is rejected with the same message as a missing data object; the value is
        // passed back verbatim to the progress endpoint.
        String jobIds = res.getJSONObject("data").getString("job_id");
        if (StringUtils.isEmpty(jobIds)) {
            throw new Exception(ResManager.loadKDString("制作许可未返回任务ID",
                    "TxzApiUtil_1", "bos-mc-core"));
        }
        // sleep 并轮询查询进度
        url = api + LICENSE_PROCESS_ALL;
        LOGGER.info(String.format(ResManager.loadKDString(
                "从%1$s查询制作许可进度，当前API：%2$s",
                "TxzApiUtil_10", "bos-mc-core"), ls.getDescription(), url));
        // Polls at most LICENSE_RETRY_TIMES times, pausing one second between attempts; with 10
        // that is at most 10 requests and 9 sleeps, because the limit check breaks before
        // sleeping. Hitting the limit is not an error: the method logs and goes on to download
        // whatever the server has.
        int retryTimes = 0;
        while (true) {
            res = getRespJson(HttpsHelper.get(url + params + "&job_id=" + jobIds, GET_LICENSE_TIMEOUT));
            JSONObject data = res.getJSONObject("data");
            // Only status 2 counts as finished; any other value, including 0 when the field is
            // absent, triggers another poll.
            int status = data.getIntValue("status");
            // 状态 2-任务成功
            if (status == 2) {
                break;
            }
            ++retryTimes;
            if (retryTimes >= LICENSE_RETRY_TIMES) {
                LOGGER.info(String.format(ResManager.loadKDString("查询许可制作进度已超过限制次数(%s次)，即将开始下载",
                        "TxzApiUtil_13", "bos-mc-core"), LICENSE_RETRY_TIMES));
                break;
            }
            // An interrupt during the pause surfaces as InterruptedException through the throws
            // Exception signature.
            Thread.sleep(1000);
        }
        // 下载许可
        url = api + LICENSE_DOWNLOAD_ALL;
        LOGGER.info(String.format(ResManager.loadKDString(
                "从%1$s下载许可，当前API：%2$s",
                "TxzApiUtil_14", "bos-mc-core"), ls.getDescription(), url));
        // The download reply's data must be a JSON array; each element becomes one map via
        // getLicenseInfo, so the result can be empty when the array is empty.
        JSONObject json = getRespJson(HttpsHelper.get(url + params, GET_LICENSE_TIMEOUT));
        List<Map<String, Object>> licList = new ArrayList<>();
        JSONArray licenses = json.getJSONArray("data");
        for (Object o : licenses) {
            licList.add(getLicenseInfo((JSONObject)o));
        }
        return licList;
    }

    /**
     * 下载许可缓存
     * @param tenant 租户
     * @return 读取许可解析后的 List<Map<String, Object>>
     * @throws Exception 异常
     */
    public static List<Map<String, Object>> downloadLicenseCache(Tenant tenant) throws Exception {
        // Here the API address is itself a template: the tenant's bill number, signature and
        // product instance code replace the three placeholders, and no client credentials are
        // appended.
        String url = tenant.getLicenseSource().getApi();
        if (StringUtils.isEmpty(url)) {
            throw new Exception(ResManager.loadKDString("许可服务器地址为空，请确认许可来源。",
                    "TxzApiUtil_0", "bos-mc-core"));
        }
        url = url.replace("${tenantId}", tenant.getBillNo())
                .replace("${softwareCode}", tenant.getSignature())
                .replace("${productInstanceCode}", tenant.getProdnstCode());
        LOGGER.info(String.format(ResManager.loadKDString(
                "准备从%1$s下载许可，当前API：%2$s",
                "TxzApiUtil_19", "bos-mc-core"), tenant.getLicenseSource().getDescription(), url));
        // This reply does not go through getRespJson, so errcode is never inspected; only the
        // presence of data decides failure.
        String resp = HttpsHelper.get(url, GET_LICENSE_TIMEOUT);
        LOGGER.info(String.format(ResManager.loadKDString("下载许可返回数据：%s","TxzApiUtil_18", "bos-mc-core"), resp));
        if (StringUtils.isEmpty(resp)) {
            throw new Exception(ResManager.loadKDString(
                    "下载许可文件内容为空。", "TxzApiUtil_2", "bos-mc-core"));
        }
        List<String> res = new ArrayList<>();
        try {
            JSONObject info = JSONObject.parseObject(resp);
            Object data = info.get("data");
            // This exception is not a JSONException, so it passes through the catch below
            // unchanged, carrying the server's description text.
            if (Objects.isNull(data)) {
                throw new Exception(String.format(ResManager.loadKDString(
                        "下载许可失败：%s", "TxzApiUtil_3", "bos-mc-core"), info.get("description")));
            }
            // data may be an array of license strings or a single value; ["a","b"] yields two
            // strings and "a" yields one.
            if (data instanceof JSONArray) {
                for (Object licStr : (JSONArray)data) {
                    res.add(licStr.toString());
                }
            } else {
                res.add(data.toString());
            }
        } catch(JSONException e) {
            LOGGER.info(String.format("Response from remote: %s", e.getMessage()));
            throw new Exception(String.format(ResManager.loadKDString(
                    "许可数据转换异常。", "TxzApiUtil_4", "bos-mc-core")), e);
        }
        // Each string can decrypt into several license objects, so the result size is the total
        // number of decrypted objects, not the number of strings; the capacity here is only an
        // initial size.
        List<Map<String, Object>> rs = new ArrayList<>(res.size());
        for (String re : res) {
            List<JSONObject> licenses = new LicenseCacheImpl(re).getDecryptedData();
            for (JSONObject lic : licenses) {
                Map<String, Object> info = new HashMap<>();
                // Uses the decrypted object's "license" field as content, or the whole encrypted
                // string when that field is absent; the value must be a String for the cast to
                // succeed.
                String content = (String)lic.getOrDefault("license", re);
                info.put("content", content);
                rs.add(info);
            }
        }
        return rs;
    }

    /**
     * 下载ISV-DEV许可
     * @param ls 许可服务器对象
     * @param code 实例编码
     * @param softwareCode ISV代码
     * @return List<Map<String, Object>>
     * @throws Exception Exception
     */
    public static List<Map<String, Object>> downloadLicenseDEV(LicenseSource ls,
            String code, String softwareCode) throws Exception {
        // ISV downloads use getIsvApi rather than getApi, and the endpoint is joined before the
        // query so the log below shows it without credentials.
        String api = ls.getIsvApi();
        if (StringUtils.isEmpty(api)) {
            throw new Exception(ResManager.loadKDString("许可服务器地址为空，请确认许可来源。",
                    "TxzApiUtil_0", "bos-mc-core"));
        }
        api = api + LICENSE_ISV_DOWNLOAD;
        String params = "?client_id=${clientId}&client_secret=${clientSecret}&productInstanceCode=${productInstanceId}&softwareCode=${softwareCode}"
                .replace("${clientId}", ls.getClientId())
                .replace("${clientSecret}", ls.getClientSecret())
                .replace("${productInstanceId}", code)
                .replace("${softwareCode}", softwareCode);
        String url = api + params;
        LOGGER.info(String.format(ResManager.loadKDString(
                "准备从%1$s下载许可，当前API：%2$s",
                "TxzApiUtil_16", "bos-mc-core"), ls.getDescription(), api));
        String resp = HttpsHelper.get(url, GET_LICENSE_TIMEOUT);
        LOGGER.info(String.format(ResManager.loadKDString("下载许可返回数据：%s","TxzApiUtil_18", "bos-mc-core"), resp));
        // getIsvRespJson throws unless the reply's code is 200.
        JSONObject json = getIsvRespJson(resp);
        // data is read as text whatever its JSON type; the list always holds exactly one map,
        // whose content is null when data is absent.
        String data = json.getString("data");
        List<Map<String, Object>> rs = new ArrayList<>(2);
        Map<String, Object> info = new HashMap<>();
        info.put("content", data);
        rs.add(info);
        return rs;
    }

    /**
     * 获取许可信息
     * @param ls 许可服务器对象
     * @param sn 产品SN
     * @param cdKey cdKey
     * @return JSONObject
     * @throws Exception Exception
     */
    public static JSONObject downloadLicenseInfo(LicenseSource ls, String sn, String cdKey) throws Exception {
        String api = ls.getApi();
        if (StringUtils.isEmpty(api)) {
            throw new Exception(ResManager.loadKDString("许可服务器地址为空，请确认许可来源。",
                    "TxzApiUtil_0", "bos-mc-core"));
        }
        String params = "?client_id=${clientId}&client_secret=${clientSecret}"
                .replace("${clientId}", ls.getClientId())
                .replace("${clientSecret}", ls.getClientSecret());
        // Defaults to the SN-only check endpoint; the CD-key branch below may replace it.
        String url = api + LICENSE_SN;
        // Order matters: a serial containing both OEM and DEV, in any case, goes to the OEM
        // lookup, which then picks the OEM-DEV endpoint itself; only serials with DEV but no OEM
        // reach the ISV lookup. In both branches the url and params built above are discarded and
        // cdKey is not used.
        if (sn.toUpperCase().contains("OEM")) {
            return downloadLicenseInfoOem(ls, sn);
        }
        if (sn.toUpperCase().contains("DEV")) {
            return downloadLicenseInfoIsv(ls, sn);
        }
        // A serial of exactly 10 characters switches to the instance-info endpoint with sn and
        // cd_key; any other length sends sn alone to the SN check endpoint.
        boolean isNeedCdKey = sn.length() == 10;
        if (isNeedCdKey) {
            // cd key 验证
            url = api + LICENSE_SN_CD_KEY;
            params += "&sn=${sn}&cd_key=${cdKey}"
                    .replace("${sn}", sn)
                    .replace("${cdKey}", cdKey);
        } else {
            // sn 验证
            params += "&sn=${sn}"
                    .replace("${sn}", sn);
        }
        LOGGER.info(String.format(ResManager.loadKDString(
                "准备从%1$s获取许可信息，当前API：%2$s",
                "TxzApiUtil_11", "bos-mc-core"), ls.getDescription(), url));
        JSONObject json = getRespJson(HttpsHelper.get(url + params, GET_LICENSE_TIMEOUT));
        // Returns the data object as-is, which is null when the accepted reply carries no data.
        return json.getJSONObject("data");
    }

    /**
     * ISV-DEV ---> 准备从许可服务器获取许可
     * @param ls 许可服务器对象
     * @param sn 产品SN
     * @return JSONObject
     * @throws Exception Exception
     */
    private static JSONObject downloadLicenseInfoIsv(LicenseSource ls, String sn) throws Exception {
        // OEM and ISV lookups share the ISV API address, so an empty one fails here before any
        // request.
        String api = ls.getIsvApi();
        if (StringUtils.isEmpty(api)) {
            throw new Exception(ResManager.loadKDString("许可服务器地址为空，请确认许可来源。",
                    "TxzApiUtil_0", "bos-mc-core"));
        }
        api = api + LICENSE_ISV_CODE;
        String params = "?productSN=${sn}&client_id=${clientId}&client_secret=${clientSecret}"
                .replace("${clientId}", ls.getClientId())
                .replace("${clientSecret}", ls.getClientSecret());
        // ${sn} is substituted after the endpoint and query are joined, in the combined string.
        String url = (api + params).replace("${sn}", sn);
        LOGGER.info(String.format(ResManager.loadKDString(
                "准备从%1$s获取伙伴ISV许可信息，当前API：%2$s",
                "TxzApiUtil_12", "bos-mc-core"), ls.getDescription(), api));
        JSONObject json = getIsvRespJson(HttpsHelper.get(url, GET_LICENSE_TIMEOUT));
        JSONObject data = json.getJSONObject("data");
        // Copies productInstanceCode under PARAM_PRODUCT_CODE so callers can read the instance
        // code under one key whichever lookup ran.
        data.put(PARAM_PRODUCT_CODE, data.get("productInstanceCode"));
        return data;
    }

    /**
     * 构造返回
     * @param info JSONObject
     * @return Map<String, Object>
     */
    private static Map<String, Object> getLicenseInfo(JSONObject info) {
        // Maps "license" to content and "prod_inst_code" to code; a missing field just gives a
        // null value.
        Map<String, Object> rs = new HashMap<>();
        rs.put("content", info.get("license"));
        rs.put("code", info.get("prod_inst_code"));
        return rs;
    }

    /**
     * 处理返回数据
     * @param resp 返回响应
     * @return JSONObject
     * @throws Exception 自处理异常
     */
    private static JSONObject getRespJson(String resp) throws Exception {
        try {
            JSONObject json = JSONObject.parseObject(resp);
            // getIntValue yields 0 when errcode is absent, so a reply without errcode counts as
            // success.
            int code = json.getIntValue(ERR_CODE);
            if (code != ERR_CODE_SUCCESS) {
                String desc = json.getString(DESC_CN);
                if (StringUtils.isEmpty(desc)) {
                    desc = json.getString(DESC);
                }
                // The empty-description check runs before the 4064 check, so an SN-not-found reply
                // with no description gets the generic message instead.
                if (StringUtils.isEmpty(desc)) {
                    throw new Exception(ResManager.loadKDString("下载许可返回为空，请联系管理员",
                            "TxzApiUtil_5", "bos-mc-core"));
                }
                // Error 4064 is reported as an unactivated license with the server text appended;
                // every other non-zero code throws the description itself.
                if (code == ERR_CODE_SN_NOT_FOUND) {
                    throw new Exception(String.format(ResManager.loadKDString("该许可未在企业云平台激活(%s)",
                            "TxzApiUtil_6", "bos-mc-core"), desc));
                }
                throw new Exception(String.valueOf(desc));
            }
            return json;
        } catch (JSONException e) {
            Tools.addLog("mc_license",
                    ResManager.loadKDString("下载许可异常", "TxzApiUtil_7", "bos-mc-core"), resp);
            LOGGER.info(String.format("Response from remote: %s", e.getMessage()));
            throw new Exception(String.format(
                    ResManager.loadKDString("数据转换异常：%s", "TxzApiUtil_8", "bos-mc-core"), e.getMessage()), e);
        }
    }

    /**
     * 处理返回数据 isv
     * @param resp 返回响应
     * @return JSONObject
     * @throws Exception 自处理异常
     */
    private static JSONObject getIsvRespJson(String resp) throws Exception {
        try {
            JSONObject json = JSONObject.parseObject(resp);
            // Only 200 is success; a missing code reads as 0 and is treated as a failure, unlike
            // errcode in getRespJson.
            int code = json.getIntValue("code");
            if (code != 200) {
                // Looks for "message", then "msg", then the two description fields; only null
                // counts as missing here, so an empty string is thrown as an empty message.
                Object desc = json.getOrDefault("message", json.get("msg"));
                if (Objects.isNull(desc)) {
                    desc = json.getOrDefault(DESC_CN, json.get(DESC));
                }
                if (Objects.isNull(desc)) {
                    throw new Exception(ResManager.loadKDString("下载许可返回为空，请联系管理员",
                            "TxzApiUtil_5", "bos-mc-core"));
                }
                throw new Exception(String.valueOf(desc));
            }
            return json;
        } catch (JSONException e) {
            // Same logging and wrapping as getRespJson for bodies that are not valid JSON.
            Tools.addLog("mc_license",
                    ResManager.loadKDString("下载许可异常", "TxzApiUtil_7", "bos-mc-core"), resp);
            LOGGER.info(String.format("Response from remote: %s", e.getMessage()));
            throw new Exception(String.format(
                    ResManager.loadKDString("数据转换异常：%s", "TxzApiUtil_8", "bos-mc-core"), e.getMessage()), e);
        }
    }

    /**
     * OEM/OEM-DEV ---> 准备从许可服务器获取许可
     * @param ls 许可服务器对象
     * @param sn 产品SN
     * @return JSONObject
     * @throws Exception Exception
     */
    private static JSONObject downloadLicenseInfoOem(LicenseSource ls, String sn) throws Exception {
        String api = ls.getIsvApi();
        if (StringUtils.isEmpty(api)) {
            throw new Exception(ResManager.loadKDString("许可服务器地址为空，请确认许可来源。",
                    "TxzApiUtil_0", "bos-mc-core"));
        }
        // A serial containing DEV selects the OEM-DEV instance-code endpoint; otherwise the plain
        // OEM one.
        api = api + (sn.toUpperCase().contains("DEV") ? LICENSE_OEM_DEV_CODE : LICENSE_OEM_CODE);
        String params = "?productSN=${sn}&client_id=${clientId}&client_secret=${clientSecret}"
                .replace("${clientId}", ls.getClientId())
                .replace("${clientSecret}", ls.getClientSecret());
        String url = (api + params).replace("${sn}", sn);
        LOGGER.info(String.format(ResManager.loadKDString(
                "准备从%1$s获取伙伴OEM许可信息，当前API：%2$s",
                "TxzApiUtil_17", "bos-mc-core"), ls.getDescription(), api));
        JSONObject json = getIsvRespJson(HttpsHelper.get(url, GET_LICENSE_TIMEOUT));
        JSONObject data = json.getJSONObject("data");
        // Same key copy as the ISV lookup, so downloadLicenseInfo returns the instance code under
        // PARAM_PRODUCT_CODE for every branch.
        data.put(PARAM_PRODUCT_CODE, data.get("productInstanceCode"));
        return data;
    }

    /**
     * OEM/OEM-DEV ---> 从许可服务器获取许可
     * @param ls 许可服务器对象
     * @param sn 产品SN
     * @param code 实例编码
     * @param softwareCode ISV代码
     * @return List<Map<String, Object>>
     * @throws Exception Exception
     */
    public static List<Map<String, Object>> downloadLicenseOem(LicenseSource ls,
            String sn, String code, String softwareCode) throws Exception {
        String api = ls.getIsvApi();
        if (StringUtils.isEmpty(api)) {
            throw new Exception(ResManager.loadKDString("许可服务器地址为空，请确认许可来源。",
                    "TxzApiUtil_0", "bos-mc-core"));
        }
        // sn only picks the endpoint with the same DEV test as the lookup and is not sent; the
        // request carries code and softwareCode.
        api = api + (sn.toUpperCase().contains("DEV") ? LICENSE_OEM_DEV_DOWNLOAD : LICENSE_OEM_DOWNLOAD);
        String params = "?client_id=${clientId}&client_secret=${clientSecret}&productInstanceCode=${productInstanceId}&softwareCode=${softwareCode}"
                .replace("${clientId}", ls.getClientId())
                .replace("${clientSecret}", ls.getClientSecret())
                .replace("${productInstanceId}", code)
                .replace("${softwareCode}", softwareCode);
        String url = api + params;
        LOGGER.info(String.format(ResManager.loadKDString(
                "准备从%1$s下载许可，当前API：%2$s",
                "TxzApiUtil_15", "bos-mc-core"), ls.getDescription(), api));
        String resp = HttpsHelper.get(url, GET_LICENSE_TIMEOUT);
        LOGGER.info(String.format(ResManager.loadKDString("下载许可返回数据：%s","TxzApiUtil_18", "bos-mc-core"), resp));
        // As with ISV downloads, the result is a single map whose content is the data text, or
        // null when absent.
        JSONObject json = getIsvRespJson(resp);
        String data = json.getString("data");
        List<Map<String, Object>> rs = new ArrayList<>(2);
        Map<String, Object> info = new HashMap<>();
        info.put("content", data);
        rs.add(info);
        return rs;
    }

}
