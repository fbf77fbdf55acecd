/*
 * Builds gray-release "cosmic" License objects for a machine code by calling a remote devops
 * service. The first getLicenses overload gathers tenant ids from the standard licenses stored for
 * that machine code. It then requests one gray license per tenant, or a single one keyed by the
 * machine code when no tenant is found. Each request logs in first to get a fresh access token,
 * then posts to the grayscale endpoint. The returned data is parsed by GrayLicenseService, tagged
 * with the product code, and given a customer id; the String overload does the same parsing for
 * content already fetched.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.License;
import com.kd.tenant.license.LicenseGrayImpl;
import com.kd.tenant.license.LicenseProductCustomer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.pojo.gratlicense.GrayClienseApiInfo;
import kd.bos.mc.service.GrayLicenseService;
import kd.bos.mc.service.LicenseFileService;
import kd.bos.mc.service.LicenseService;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;

/**
 * 灰度满天星辅助类
 */
public class GrayLicenseApiUtils {

    /**
     * Both endpoint paths are appended to the base address that GrayClienseApiInfo supplies.
     */
    private static final String API_GRAY_LICENSE = "/kapi/v2/poa/grayscale/license";
    private static final String API_LOGIN = "/api/login.do";
    private static final Logger LOGGER = LoggerBuilder.getLogger(GrayLicenseApiUtils.class);

    public static List<License> getLicenses(LicenseSource licenseSource, String softwareCode) throws Exception {

        // Machine code leads to stored license records and then to their license files.
        DynamicObjectCollection licenseFiles = queryLicenseFiles(softwareCode);
        List<License> grayLicenses = new ArrayList<>(licenseFiles.size());

        // A set so a tenant listed in several files is requested only once.
        Set<String> tids = new HashSet<>(licenseFiles.size());
        for (DynamicObject file : licenseFiles) {
            List<License> licenses = LicenseService.getStandardLicenses(file);
            for (License lic : licenses) {
                LicenseProductCustomer customer = lic.getCustomer();
                // Licenses without a customer or a tenant id add nothing to the request list.
                if (Objects.isNull(customer)){
                    continue;
                }
                String tid = customer.getTid();
                if (Objects.isNull(tid)){
                    continue;
                }
                tids.add(tid);
            }
        }

        String productCode = "cosmic";

        // With no tenant ids one request is made with a null tid, which getLicenseFromApi replaces
        // with the machine code. The customer id then comes from the returned license, and any
        // failure here propagates directly.
        if (CollectionUtils.isEmpty(tids)) {
            String content = getLicenseFromApi(licenseSource, null, softwareCode, productCode);
            License grayLicense = GrayLicenseService.getLicenseByContent(content);
            ((LicenseGrayImpl)grayLicense).setProductTag(productCode);
            grayLicense.getCustomer().setId(grayLicense.getCustomer().getTid());
            grayLicenses.add(grayLicense);
        }

        // Only the most recent per-tenant failure is kept.
        Exception exception = null;

        for (String tid : tids) {
            try{

                String content = getLicenseFromApi(licenseSource, tid, softwareCode, productCode);
                License grayLicense = GrayLicenseService.getLicenseByContent(content);
                ((LicenseGrayImpl)grayLicense).setProductTag(productCode);
                // The customer id is the requested tid only when the first child license carries
                // the same tid; otherwise it is an empty string.
                grayLicense.getCustomer().setId(checkTid(tid, grayLicense) ? tid : "");
                grayLicenses.add(grayLicense);
            }catch (Exception e){
                // 接口异常
                exception = e;
            }
        }
        // 接口异常 且 处理后异常一个满天星记录都未产生
        if (CollectionUtils.isEmpty(grayLicenses) && exception != null) {
            // A failure is rethrown only when no license at all was built, so failures for some
            // tenants are dropped if any other tenant succeeded.
            throw exception;
        }

        return grayLicenses;
    }

    /**
     * Parses already fetched content into a one-element list without any network call; the
     * customer id is copied from the license's own tid.
     */
    public static List<License> getLicenses(String content) throws Exception {

        List<License> grayLicenses = new ArrayList<>();

        String productCode = "cosmic";
        License grayLicense = GrayLicenseService.getLicenseByContent(content);
        ((LicenseGrayImpl)grayLicense).setProductTag(productCode);
        grayLicense.getCustomer().setId(grayLicense.getCustomer().getTid());
        grayLicenses.add(grayLicense);

        return grayLicenses;
    }

    /**
     * 请求新版本满天星（灰度
     *
     * @param licenseSource
     * @param tid           租户ID
     * @param softwareCode  机器码
     * @param productCode   产品
     * @return 灰度满天星
     * @throws Exception 异常
     */
    private static String getLicenseFromApi(LicenseSource licenseSource, String tid, String softwareCode, String productCode) throws Exception {

        // The license source decides the service base address and the login parameters.
        GrayClienseApiInfo grayClienseApiInfo = new GrayClienseApiInfo(licenseSource);
        String url = grayClienseApiInfo.getApi() + API_GRAY_LICENSE;
        Map<String, String> header = new HashMap<>(2);
        // A new token is requested for every license request, so each call makes two HTTP posts.
        header.put("accessToken", getAccessToken(grayClienseApiInfo));

        Map<String, Object> body = new HashMap<>(4);
        // When tid is null the machine code is sent in its place.
        body.put("tid", Optional.ofNullable(tid).orElse(softwareCode));
        body.put("deviceId", softwareCode);
        body.put("productCode", productCode);
        // RequestContext must be set on the current thread, because the language is read from it.
        body.put("language", RequestContext.get().getLang().name());

        String resp = HttpsHelper.post(url, header, JSONObject.toJSONString(body), HttpsHelper.getTimeoutDefault(), HttpsHelper.getRetryTimeDefault());
        // 返回数据结构: { "status": true, "message": "", "data": {...}}
        // 返回数据结构: { "success": true, "message": "", "data": {...}}
        try {
            JSONObject info = JSONObject.parseObject(resp);
            // Either response shape is accepted and "success" wins when that key exists, e.g.
            // {"status":true} counts as success while a body with neither key counts as failure.
            Object result = info.getOrDefault("success", info.get("status"));
            boolean success = Objects.nonNull(result) && (boolean) result;
            if (!success) {
                String msg = info.getString("message");
                // A single trailing "。" or "!" is trimmed from the service message, e.g. "Device
                // not found!" becomes "Device not found".
                throw new Exception(msg.endsWith("。") || msg.endsWith("!") ? msg.substring(0, msg.length() - 1) : msg);
            }
            // The data object is re-serialised to a JSON string, the form
            // GrayLicenseService.getLicenseByContent parses.
            return info.getJSONObject("data").toJSONString();
        } catch (Exception e) {
            // Any parse or rejection error logs the raw response before being rethrown.
            LOGGER.error(String.format("Get gray license from devops return data: %s", resp));
            throw e;
        }
    }

    private static String getAccessToken(GrayClienseApiInfo grayClienseApiInfo) throws Exception {
        String url = grayClienseApiInfo.getApi() + API_LOGIN;
        Map<String, String> header = new HashMap<>(2);
        String resp = HttpsHelper.post(url, header, JSONObject.toJSONString(grayClienseApiInfo.getTokenParams()), HttpsHelper.getTimeoutDefault(), HttpsHelper.getRetryTimeDefault());
        try {
            JSONObject info = JSONObject.parseObject(resp);
            // The token is read from data.access_token; a response without data fails here and is
            // logged and rethrown.
            return info.getJSONObject("data").getString("access_token");
        } catch (Exception e) {
            LOGGER.error(String.format("Get access token from devops return data: %s", resp));
            throw e;
        }
    }

    /**
     * 校验tid、是否正常
     *
     * @param tid
     * @param grayLicense
     * @return
     */
    private static boolean checkTid(String tid, License grayLicense) {
        // Compares the requested tenant with the tenant on the first child license of the
        // response.
        License license = (License) grayLicense.getChildren().get(0);
        if (Objects.isNull(license) || !tid.equals(license.getCustomer().getTid())) {
            return false;
        }
        return true;
    }

    /**
     * 查询机器码对应的许可文件
     *
     * @param softwareCode
     * @return
     */
    private static DynamicObjectCollection queryLicenseFiles(String softwareCode) {
        DynamicObjectCollection mcLicenses = LicenseService.getMcLicense4Cosmic(softwareCode);
        // Each stored license row's "file" value is the id used to look up its license file.
        List<String> fileIds = mcLicenses.stream().map(lic -> lic.getString("file")).collect(Collectors.toList());
        return LicenseFileService.get4Cosmic(fileIds);
    }

}
