/*
 * Turns license content into License objects and stores them as mc_license rows, each with
 * mc_licensedetail group rows and app rows. The content comes from a remote download through
 * TxzApiUtil, temp-file attachments, a JSON array string or a stored file record. The
 * getContentsBy* methods produce lists of maps keyed by content, filename, cdKey and sn.
 * getLicenseByContents passes each map to getLicenseFile, which picks a parser by looking at the
 * content itself. updateLicense saves the files and rows in one new transaction through
 * saveLicense and can then queue a LicenseUpdater. The other methods read rows for a software code
 * where enable is "1", for display paging, comparison, group-right checks and OEM data-center
 * counts.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.License;
import com.kd.tenant.license.LicenseCacheImpl;
import com.kd.tenant.license.LicenseKBCImpl;
import com.kd.tenant.license.LicenseKBCV2Impl;
import com.kd.tenant.license.LicenseProductCustomer;
import com.kd.tenant.license.LicenseProductInfo;
import com.kd.tenant.license.LicenseV2Impl;
import com.kd.tenant.license.ModuleLicenseInfo;

import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.lang.Lang;
import kd.bos.mc.Constants;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.RetryHelper;
import kd.bos.mc.license.LicenseProperty;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.license.LicenseUpdater;
import kd.bos.mc.mode.Pair;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.TmpLicenseUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.TxzApiUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;

/**
 * DESC 许可查询
 */
public class LicenseService {

    private static final Logger LOGGER = LoggerBuilder.getLogger(LicenseService.class);

    /**
     * Lowest data-center count getOemLicEnableDataCenterNum can return; it is the starting value
     * of the running maximum, so a license granting 0 still reports 1.
     */
    public static final long OEM_LIC_DEFAULT_ENABLE_DATA_CENTER_NUM = 1L;
    /**
     * Exact group number (case-sensitive equals) that getOemLicEnableDataCenterNum looks for in a
     * license's detail rows.
     */
    public static final String OEM_LIC_ENABLE_DATA_CENTER_FIELD = "CP_DATA_CENTER";

    /**
     * saveLicense throws on any failure, so the LicenseUpdater is queued only after files and rows
     * were saved; it receives nothing but the tenant id and must read the stored rows itself.
     */
    public static void updateLicense(List<License> licenseFiles, Tenant tenant, boolean callCosmic) throws Exception {
        // 保存许可文件
        saveLicense(licenseFiles, tenant);
        if (callCosmic) {
            // 调用cosmic更新许可信息
            ThreadPools.executeOnceIncludeRequestContext("updateLicense4Cosmic",
                                                         new LicenseUpdater(tenant.getId()));
        }
    }

    /***
     * 从三方接口获取商业许可
     * @param tenant    租户信息
     * @param sn        本次下载的许可序列号
     * @param cdKey     本次下载的许可cdkey
     * @param code      本次下载的许可实例码
     * @return  Map.entity
     * key => content ; value => 许可文件的新增内容
     * key => filename ; value => 许可文件名
     * key => cdKey ; value => 许可文件的cdKey信息
     * key => sn ; value => 商业许可app的序列号
     */
    public static List<Map<String, Object>> getContentsByApi(Tenant tenant, String sn, String cdKey, String code) throws Exception {
        // Wraps each argument in a one-element list, so the list overload sees codes.size() == 1
        // and handles exactly one sn/cdKey/code triple; a null argument becomes a list holding
        // null.
        return getContentsByApi(tenant, Collections.singletonList(sn), Collections.singletonList(cdKey), Collections.singletonList(code));
    }

    /***
     * 从三方接口获取商业许可
     * @param tenant    租户信息
     * @param sns       本次下载的许可序列号 (商业版)
     * @param cdKeys    本次下载的许可cdkey  (商业版)
     * @param codes     本次下载的许可实例码
     * @return
     */
    public static List<Map<String, Object>> getContentsByApi(Tenant tenant, List<String> sns, List<String> cdKeys, List<String> codes) throws Exception {
        // The tenant's own source is the default; a non-empty configured "ls.value" replaces it
        // for the branch test and the per-code info lookups below.
        LicenseSource ls = tenant.getLicenseSource();

        // 配置了许可来源时以配置为准
        String lsValue = CommonConfService.getValueByNumber("ls.value");
        if (StringUtils.isNotEmpty(lsValue)) {
            ls = LicenseSource.get(lsValue);
        }

        LOGGER.info(ResManager.loadKDString("开始下载许可......", "LicenseService_0",
                                            "bos-mc-core", new Object[0]));

        // 公有云环境调用接口获取数据
        if (ls.isFromPublic() || ls.isFromIsv()) {
            // Public and ISV sources ignore sns, cdKeys and codes entirely; the result comes only
            // from the tenant's cache download.
            return getContentsByPublic(tenant);
        }

        // 非云环境从天梯获取
        List<String> codes4Api = new ArrayList<>(codes.size());

        // 存在cdKey的三方接口会在响应信息中补充prodInstCode，cdKey(或key)也就不会再存在信息中
        // 故找不到cdKey信息照成KBC单次下载多个许可时信息缺失，这里使用map记录上cdKey信息
        Map<String, String> snMap = new HashMap<>(codes.size());
        // Keyed by the resolved instance code, so two entries with the same code keep only the
        // last sn and cdKey.
        Map<String, String> cdKeyMap = new HashMap<>(codes.size());

        for (int i = 0; i < codes.size(); i++) {
            String s = codes.get(i);

            // An empty code is resolved from the sn and cdKey through the info API's
            // prod_inst_code. Example: codes ["", "C2"] and sns ["S1", "S2"] resolve index 0 to
            // the returned code P1, giving snMap {P1: S1, C2: S2}.
            if (StringUtils.isEmpty(s)) {
                JSONObject info = TxzApiUtil.downloadLicenseInfo(ls, sns.get(i), cdKeys.get(i));
                s = info.getString("prod_inst_code");
            }

            // 有些带有key的接口会更新prodinstcode数据在响应信息中
            codes4Api.add(s);
            snMap.put(s, sns.get(i));
            cdKeyMap.put(s, cdKeys.get(i));
        }

        // downloadLicense picks its API from the first sn alone and reads the source from the
        // tenant, not from the configured override above.
        List<Map<String, Object>> contents = downloadLicense(tenant, sns, codes4Api);
        // Each response entry is matched back by its prod_inst_code; an entry whose code was not
        // requested gets the StringUtils empty value for both cdKey and sn.
        for (Map<String, Object> content : contents) {
            // 此处拿到的cdKey为空，不用
            String codeFromApi = (String) content.get("prod_inst_code");

            // 覆盖cdKey信息
            content.put("cdKey", cdKeyMap.getOrDefault(codeFromApi, StringUtils.getEmpty()));
            // 补充sn信息
            content.put("sn", snMap.getOrDefault(codeFromApi, StringUtils.getEmpty()));
        }

        return contents;
    }

    /***
     * 根据不同的参数调用不同接口获取许可信息
     * @param tenant
     * @param sns
     * @param codes4Api
     * @return
     * @throws Exception
     */
    private static List<Map<String, Object>> downloadLicense(Tenant tenant, List<String> sns, List<String> codes4Api) throws Exception {
        // Order of checks matters: an sn containing both "OEM" and "DEV" (any case) takes the OEM
        // branch. The OEM and DEV branches send only the first code, and the last branch sends all
        // codes joined by commas.
        LicenseSource ls = tenant.getLicenseSource();
        String sn = sns.get(0);

        // KBC OEM
        boolean oem = sn.toUpperCase().contains("OEM");
        if (oem) {
            // Example: sns ["isvOem01"] uppercases to "ISVOEM01", which contains "OEM", so only
            // codes4Api.get(0) is downloaded with the tenant signature.
            return TxzApiUtil.downloadLicenseOem(ls, sn, codes4Api.get(0), tenant.getSignature());
        }

        // 开发许可
        boolean dev = sn.toUpperCase().contains("DEV");
        if (dev) {
            return TxzApiUtil.downloadLicenseDEV(ls, codes4Api.get(0), tenant.getSignature());
        }

        // KBC、ICRM
        return TxzApiUtil.downloadLicenses(ls, String.join(",", codes4Api));
    }

    /***
     * 根据cache文件获取信息构造许可信息
     * @return  许可信息列表，每项补充 tenantNumber : 租户编码
     */
    public static List<Map<String, Object>> getContentsByPublic(Tenant tenant) throws Exception {
        // The initial capacity of 2 is only a sizing hint; the list grows to hold every cache
        // entry.
        List<Map<String, Object>> contents = new ArrayList<>(2);

        List<Map<String, Object>> caches = TxzApiUtil.downloadLicenseCache(tenant);
        for (Map<String, Object> info : caches) {
            // The downloaded maps are changed in place and added to the result; every entry gets
            // the tenant's bill number under tenantNumber.
            info.put("tenantNumber", tenant.getBillNo());
            contents.add(info);
        }

        return contents;
    }


    /***
     * 根据附件信息构造返回许可相关信息
     *
     * @param urls   许可文件的附件信息 (name, url)
     * @return  Map.entity
     * key => content ; value => 许可文件的新增内容
     * key => filename ; value => 许可文件名
     */
    public static List<Map<String, Object>> getContentsByFiles(Object[] urls) throws Exception {
        // Each element of urls is expected to be a Map with "name" and "url"; the url is a key
        // into the temp-file cache. Null elements are skipped, and any other type fails the cast
        // below outside the try.
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        List<String> exceptions = new ArrayList<>(urls.length);
        List<Map<String, Object>> contents = new ArrayList<>(urls.length);
        for (Object url : urls) {
            if (Objects.isNull(url)) {
                continue;
            }
            Map<String, String> info = (Map<String, String>) url;

            String filename = info.get("name");

            try (InputStream input = cache.getInputStream(info.get("url"))) {
                Map<String, Object> content = new HashMap<>();

                // The single-argument IOUtils.toString decodes with the platform default charset.
                String data = IOUtils.toString(input);
                content.put("content", data);
                content.put("filename", filename);

                contents.add(content);
            } catch (Exception e) {
                // A failing file does not stop the loop; its name and error text are collected so
                // the caller sees every bad file in one message.
                exceptions.add(String.format(ResManager.loadKDString("许可[%1$s]%2$s"
                        , "LicenseService_1", "bos-mc-core", new Object[0])
                        , filename, e.getMessage()));
            }
        }

        // If any file failed, contents already read are dropped and nothing is returned; the
        // messages are joined with full-width semicolons and end with a full-width period.
        if (!exceptions.isEmpty()) {
            // 一次性抛出所有错误
            throw new Exception(String.join("；", exceptions) + "。");
        }

        return contents;
    }

    /***
     * 根据cache构造返回文件内容
     * @param currentContents   cache
     * @return
     */
    public static List<Map<String, Object>> getContentsByCaches(String currentContents) {
        // Every array element must be a JSON object, since the cast below fails on anything else;
        // getInnerMap hands back fastjson's map for the object without building a new one.
        JSONArray caches = JSONArray.parseArray(currentContents);
        List<Map<String, Object>> contents = new ArrayList<>(caches.size());

        for (Object o : caches) {
            JSONObject content = (JSONObject) o;
            contents.add(content.getInnerMap());
        }

        return contents;
    }

    /***
     * 获取许可文件列表信息
     *
     * @param contents  內容页面输入的内容信息
     * @return
     * @throws Exception
     */
    public static List<License> getLicenseByContents(List<Map<String, Object>> contents) throws Exception {
        // One parse failure from getLicenseFile aborts the whole list, and no partial result is
        // returned.
        List<License> licenses = new ArrayList<>(contents.size());
        for (Map<String, Object> content : contents) {
            License license = LicenseService.getLicenseFile(content);

            // 非三方接口获取，以文件名
            String filename = (String) content.get("filename");
            // Only a non-empty filename or cdKey from the map overrides what the parser set, so
            // API-sourced entries keep the parser's values when the map lacks them.
            if (StringUtils.isNotEmpty(filename)) {
                license.setFilename(filename);
            }

            // 设置cdKey信息
            String cdKey = (String) content.get("cdKey");
            if (StringUtils.isNotEmpty(cdKey)) {
                license.setCdKey(cdKey);
            }

            licenses.add(license);
        }

        return licenses;
    }

    /***
     * 获取指定的许可,处于生效期间的所有产品
     *
     * @param softwareCode  指定的许可
     * @param contents      许可文件列表信息
     * @return  所有满足条件的产品名称列表
     */
    public static List<String> getValidProducts(String softwareCode, List<Map<String, Object>> contents) {
        // Parse errors are logged and produce an empty list instead of an exception, so callers
        // cannot tell "no valid products" from "unparseable content".
        List<License> licenseFiles = null;
        try {
            licenseFiles = LicenseService.getLicenseByContents(contents);
        } catch (Exception e) {
            LOGGER.error("Method getValidProducts invoke error: {}", e.getMessage());
            return new ArrayList<>();
        }

        List<String> validProducts = new ArrayList<>(licenseFiles.size());

        Date now = new Date();

        for (License licenseFile : licenseFiles) {
            // Runs one getNeedCoverLicense query per child license, each over all enabled rows of
            // softwareCode, using the child's source and product tag.
            for (License lic : licenseFile.getChildren()) {
                // 授权方,产品号，产品维度是唯一的，获取满足条件的需要覆盖的许可收集起来
                DynamicObjectCollection needCoverLicenses = getNeedCoverLicense(softwareCode, lic.getSource(), lic.getProductTag());
                if (needCoverLicenses.isEmpty()) {
                    continue;
                }

                for (DynamicObject needCoverLicense : needCoverLicenses) {
                    Date expDate = needCoverLicense.getDate("expdate");
                    // 已过期
                    if (now.after(expDate)) {
                        continue;
                    }

                    String productName = getProductName(needCoverLicense.getString("product"));
                    // Linear contains check keeps names distinct; two unexpired rows whose
                    // products map to the same name add it once, in first-seen order.
                    if (validProducts.contains(productName)) {
                        continue;
                    }
                    validProducts.add(productName);
                }
            }
        }

        return validProducts;
    }


    /**
     * Returns the enabled rows' instance codes joined by commas in query order, or the StringUtils
     * empty value when there are none.
     */
    public static String getProductCodes(String softwareCode) {
        DynamicObjectCollection licenses = QueryServiceHelper.query("mc_license",
                "prodinstcode",
                new QFilter[]{
                        new QFilter("softwarecode", "=", softwareCode),
                        new QFilter("enable", "=", "1")
                }
        );

        if (licenses.isEmpty()) {
            return StringUtils.getEmpty();
        }

        return licenses.stream().map(lic -> lic.getString("prodinstcode")).collect(Collectors.joining(","));
    }

    /**
     * File ids of the enabled rows; an empty list when the software code has none.
     */
    public static List<String> getFileIds(String softwareCode) {
        DynamicObjectCollection licenses = QueryServiceHelper.query("mc_license",
                "file",
                new QFilter[]{
                        new QFilter("softwarecode", "=", softwareCode),
                        new QFilter("enable", "=", "1")
                }
        );

        return licenses.stream().map(lic -> lic.getString("file")).collect(Collectors.toList());
    }

    /***
     * 数据流程：
     * 1）非商业许可直接保存，更新mcLicense表；
     * 2) 商业许可替换，失效冲突上在用商业许可(生命期内的SN或产品不同,保存失败)
     * 3) 更新许可信息，不会影响到cdKey下载的数据
     *
     * @param licenseFiles   商业/非商业许可
     */
    private static void saveLicense(List<License> licenseFiles, Tenant tenant) throws Exception {
        // The enabled rows are read before anything is saved, so the sandbox compares the new
        // licenses against the state as it was at the start.
        DynamicObjectCollection mcLicenses = getMcLicenses4Entry(tenant.getSignature());

        // 沙箱表
        Map<String, Object> sandTable = LicenseAccessService.getSandTable(licenseFiles, mcLicenses);

        // 保存许可文件
        Map<String, String> licFileMap = new HashMap<>();
        // File records are written before the transaction below is opened. Each child license is
        // mapped to its parent file's id; duplicate child ids across files keep the last file.
        for (License licenseFile : licenseFiles) {
            String fileId = LicenseFileService.save(licenseFile, tenant);

            for (License lic : licenseFile.getChildren()) {
                licFileMap.put(lic.getId(), fileId);
            }
        }

        // 开启事务
        try (TXHandle tx = TX.requiresNew()) {
            try {
                List<License> newLicenses = new ArrayList<>(sandTable.size());
                List<Long> retainIds = new ArrayList<>(4);
                for (Object info : sandTable.values()) {
                    if (info instanceof License) {
                        newLicenses.add((License) info);
                        continue;
                    }

                    // Anything that is not a License is assumed to be a row; only its id is kept
                    // so disableOthers leaves it enabled.
                    DynamicObject retained = (DynamicObject) info;
                    retainIds.add(retained.getLong("id"));
                }

                // 在商业许可类型下，所有同软件代码下的许可都失效。
                // 保留沙箱中存在的（可复用的）
                disableOthers(tenant.getSignature(), retainIds);

                // 直接保存mc表
                for (License lic : newLicenses) {
                    String fileId = licFileMap.get(lic.getId());
                    // A new license with no mapped file id aborts the transaction, even if earlier
                    // licenses in the loop were already saved.
                    if (StringUtils.isEmpty(fileId)) {
                        throw new Exception("保存许可失败，许可文件关联信息不存在");
                    }

                    saveMcLicense(lic, fileId, tenant);
                }
            } catch (Exception e) {
                // 回滚事务
                tx.markRollback();
                throw e;
            }
        }
    }

    /***
     * 解析许可文件，并返回License对象
     *
     * @param info 从cache中获取的content信息
     * @return
     * @throws Exception
     */
    public static License getLicenseFile(Map<String, Object> info) throws Exception {
        // content must be non-null because isREGLicense calls startsWith. The REG check sits
        // outside the try, so its exception reaches the caller unwrapped and is not written to the
        // mc_license log.
        String content = (String) info.get("content");
        if (isREGLicense(content)) {
            throw new Exception("当前版本暂不支持使用REG许可，请及时更新许可版本");
        }

        // KBC多许可文件解析
        String secretKey = getKbcSecretKey(content);
        try {
            // 尝试解析成KBC或者ICRM多许可
            License license;
            if (Objects.nonNull(secretKey)) {
                LOGGER.info(ResManager.loadKDString("正在解析KBC多许可...", "LicenseService_15",
                                                    "bos-mc-core", new Object[0]));
                license = new LicenseKBCV2Impl(content);
            } else if (isICRMLicense(content)) {
                LOGGER.info(ResManager.loadKDString("正在解析ICRM许可...", "LicenseService_16",
                                                    "bos-mc-core", new Object[0]));
                license = new LicenseV2Impl(content);
            } else {
                LOGGER.info(ResManager.loadKDString("正在解析从天梯获取的许可信息...", "LicenseService_18",
                        "bos-mc-core", new Object[0]));
                license = new LicenseCacheImpl(content);
            }

            // Only this first read goes through RetryHelper; the KBC re-read below is called
            // directly.
            RetryHelper.apply(license::readLicense);
            // KBC -> 其他许可，新的kbc下载下来的为了兼容老版本再判断一次
            Map<String, String> app = license.getApp();
            // A non-null productInfo in the app map means the content is re-parsed as
            // LicenseKBCImpl and the first parse result is discarded.
            if (Objects.nonNull(app) && Objects.nonNull(app.get("productInfo"))) {
                LOGGER.info(ResManager.loadKDString("正在解析KBC=>ICRM许可...", "LicenseService_19",
                                                    "bos-mc-core", new Object[0]));
                license = new LicenseKBCImpl(content);
                license.readLicense();
            }

            // 当前的ICRM和KBC 实例码为productInstanceID
            String id = license.getId();
            // The id falls back to the product instance id only for the log line below; the
            // returned license is not changed.
            if (StringUtils.isEmpty(id)) {
                id = license.getProductInstanceID();
            }

            List moduleDetails = license.getModuleDetails();
            // When the top level has no module details, the children's details are appended to the
            // list from getModuleDetails so the group count and JSON logged below cover them.
            if (moduleDetails.isEmpty()) {
                for (License child : license.getChildren()) {
                    moduleDetails.addAll(child.getModuleDetails());
                }
            }

            LOGGER.info(String.format(ResManager.loadKDString("解析许可序列号/实例码为[%1$s]，分组数量[%2$s]"
                    , "LicenseService_20", "bos-mc-core", new Object[0])
                    , id, moduleDetails.size()));
            LOGGER.info(String.format(ResManager.loadKDString("解析许可分组信息：%s"
                    , "LicenseService_21", "bos-mc-core", new Object[0])
                    , JSONObject.toJSONString(moduleDetails)));

            return license;
        } catch (Exception e) {
            // Every parse or read failure is logged with its stack trace, recorded under
            // mc_license through Tools.addLog, and rethrown under a generic message that keeps the
            // cause.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            Tools.addLog("mc_license",
                         ResManager.loadKDString("解析许可异常", "LicenseService_22",
                                                 "bos-mc-core", new Object[0]),
                         e.getMessage());
            // 抛到页面
            throw new Exception(ResManager.loadKDString("许可解析失败，详情请查看日志",
                                                        "LicenseService_23", "bos-mc-core",
                                                        new Object[0]),
                                e);
        }
    }

    /**
     * Reads one row by id whether or not it is enabled; the result is null when no row matches.
     */
    public static DynamicObject get4Update(long licId) {
        return QueryServiceHelper.queryOne("mc_license",
                                           "productno,cdkey,prodinstcode",
                                           new QFilter[]{new QFilter("id", "=", licId)});
    }

    /**
     * Same three fields as the id overload, but only for the enabled rows of one software code.
     */
    public static DynamicObjectCollection get4Update(String softwareCode) {
        return QueryServiceHelper.query("mc_license",
                                        "productno,cdkey,prodinstcode",
                                        new QFilter[]{
                                                new QFilter("softwarecode", "=", softwareCode),
                                                new QFilter("enable", "=", "1")
                                        });
    }

    /**
     * Newest activedate first, so the first element is the most recently activated enabled
     * license.
     */
    public static DynamicObjectCollection getMcLicense4Cosmic(String softwareCode) {
        return QueryServiceHelper.query("mc_license",
                                        "prodinstcode,productno,file",
                                        new QFilter[]{
                                                new QFilter("softwarecode", "=", softwareCode),
                                                new QFilter("enable", "=", "1")
                                        },
                                        "activedate desc");
    }

    /**
     * Fields the sandbox comparison in saveLicense needs, including id so rows it keeps can be
     * passed to disableOthers.
     */
    public static DynamicObjectCollection getMcLicenses4Entry(String softwareCode) {
        return QueryServiceHelper.query("mc_license",
                                        "id,prodinstcode,product,activedate,expdate,file,productno,type,productversion,producttag,industry",
                                        new QFilter[]{
                                                new QFilter("softwarecode", "=", softwareCode),
                                                new QFilter("enable", "=", "1")
                                        }
        );
    }

    /**
     * Pages mc_licensedetail by caller filters, orderBy, start and length, then replaces groupname
     * with the name for the request language from getLangGroupNameByEntryId.
     */
    public static DynamicObjectCollection getMcLicense4Display(List<QFilter> filters,
                                                               String orderBy, int start, int length) {
        ORM orm = ORM.create();

        String fields = "id, group.number as groupinfonumber, group.name as groupinfoname," +
                "groupnumber,groupname,totalcount,activedate,expdate";
        try (DataSet rows = orm.queryDataSet("BusinessDataServiceHelper.load", "mc_licensedetail",
                fields, filters.toArray(new QFilter[0]), orderBy, start, length)) {
            final DynamicObjectCollection collection = orm.toPlainDynamicObjectCollection(rows);
            List<Long> entryIds = collection.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
            Map<Long, String> map = getLangGroupNameByEntryId(entryIds);
            for (DynamicObject dynamicObject : collection) {
                // map.get gives null for an id the SQL did not return, which overwrites the stored
                // groupname with null.
                dynamicObject.set("groupname", map.get(dynamicObject.getLong("id")));
            }
            return collection;
        }
    }

    /**
     * Returns every detail row of one license id with no paging and no localized group names,
     * unlike the display query.
     */
    public static DynamicObjectCollection getDetails4Compare(long id) {
        ORM orm = ORM.create();

        String fields = "id, group.number as groupinfonumber, group.name as groupinfoname," +
                "group,groupnumber,groupname,totalcount,activedate,expdate";
        try (DataSet rows = orm.queryDataSet("BusinessDataServiceHelper.load", "mc_licensedetail",
                fields, new QFilter[]{new QFilter("licenseid", "=", id)})) {
            return orm.toPlainDynamicObjectCollection(rows);
        }
    }

    private static Map<Long, String> getLangGroupNameByEntryId(List<Long> entryIds) {
        Map<Long, String> result = new HashMap<>();
        // Returns early on no ids, because building the SQL with an empty list would produce "in
        // ()", which is not valid SQL.
        if (CollectionUtils.isEmpty(entryIds)) {
            return result;
        }

        // The left joins keep detail rows whose group number has no group or no name in this
        // locale; those rows fall back to their stored fgroupname below.
        String query = "select tml.FEntryId as entryId," +
                "tml.fgroupname as fgroupname,tlgl.FNAME as tlgl_name from t_mc_licensedetail tml " +
                "left join t_lic_group tlg on tml.fgroupnumber = tlg.fnumber " +
                "left join t_lic_group_l tlgl on tlg.FID = tlgl.FID and tlgl.FLOCALEID = ? " +
                "where tml.FEntryId in (%s);";
        // The ids are Long values turned into text with String.valueOf, so only digits and minus
        // signs enter the IN list; the locale is bound as the single parameter.
        String ids = entryIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        query = String.format(query, ids);
        // The enum constant name is used as FLOCALEID; for example Lang.zh_CN gives "zh_CN".
        String langName = RequestContext.get().getLang().name();
        try (DataSet ds = DB.queryDataSet("getLangGroupNameByEntryId",
                DBRoute.base, query, new Object[]{langName})) {
            while (ds.hasNext()) {
                Row next = ds.next();
                result.put(next.getLong("entryId"),
                        Optional.ofNullable(next.getString("tlgl_name")).orElseGet(() -> next.getString("fgroupname")));
            }
        }
        return result;
    }

    public static int getMcLicenseCount4Display(List<QFilter> filters) {
        // Counts with the same filters as getMcLicense4Display so the display can page against a
        // matching total.
        return ORM.create().count("BusinessDataServiceHelper.load", "mc_licensedetail", filters.toArray(new QFilter[0]));
    }

    /**
     * entity and detailEntity are concatenated into the field paths as given; the result holds the
     * app rows and group dates of one detail entry.
     */
    public static DynamicObjectCollection getMcLicenseApps(long detailEntryId, String entity, String detailEntity) {
        return QueryServiceHelper.query(entity,
                detailEntity + ".groupactivedate as groupactivedate," +
                        detailEntity + ".groupexpdate as groupexpdate," +
                        detailEntity + ".app.pkid as pkid," +
                        detailEntity + ".app.fbasedataid as fbasedataid",
                new QFilter[]{new QFilter(detailEntity + ".id", "=", detailEntryId)});
    }

    /***
     * 获取许可的标准组内容信息
     *
     * @return
     */
    public static List<License> getStandardLicenses(DynamicObject file) throws Exception {
        // Wraps the stored file's content and number as a content map so getLicenseFile can parse
        // it, then returns the child licenses rather than the top-level one.
        String content = file.getString("content");
        Map<String, Object> contentInfo = new HashMap<>();
        contentInfo.put("content", content);
        contentInfo.put("sn", file.getString("number"));

        License license = LicenseService.getLicenseFile(contentInfo);
        return license.getChildren();
    }

    /***
     * 获取更新的许可信息
     * @param properties
     * @param licenseData
     */
    public static void getNewLicenseData(List<LicenseProperty> properties, JSONObject licenseData) {
        // 最终获取的许可数据就是历史所见所得的数据，不会历史有A，现在检查A删除了
        JSONObject content = new JSONObject(properties.size());
        // Each key becomes its lowercase-first form inside "content". UserName and SoftwareCode
        // are also copied to the top level of licenseData, and a later key that lowercases to the
        // same name overwrites an earlier one.
        for (LicenseProperty property : properties) {
            String key = property.getKey();
            String value = property.getValue();

            if ("UserName".equals(key)) {
                licenseData.put("userName", value);
            } else if ("SoftwareCode".equals(key)) {
                licenseData.put("softwareCode", value);
            }
            // value的类型是String，仅有如下2个字段是数组，其他字段格式不用处理，便于他们的后期扩展使用
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String contentKey = toLowerCaseFirstOne(key);
            // Only these two keys hold JSON arrays as text; for example key "ModuleDetails"
            // becomes "moduleDetails" and its value is parsed into a JSONArray.
            if (ArrayUtils.contains(new String[]{"moduleDetails", "validModuleLicenses"}, contentKey)) {
                content.put(contentKey, JSONArray.parseArray(value));
                continue;
            }

            // Any key containing "Date" must hold epoch milliseconds as text, formatted in the
            // JVM's time zone; an empty value is stored unchanged and a non-numeric one throws
            // NumberFormatException.
            if (contentKey.contains("Date")) {
                content.put(contentKey, StringUtils.isEmpty(value) ? value : sdf.format(Long.valueOf(value)));
                continue;
            }

            content.put(contentKey, value);
        }

        licenseData.put("content", content);
    }

    /***
     * 根据实例码获取许可表信息
     *
     * @param productCode 实例码
     * @return
     */
    public static DynamicObject getLicenseByProductCode(String productCode) {
        // Loads by instance code alone, whether or not the row is enabled.
        return BusinessDataServiceHelper.loadSingle("mc_license", "type,activedate,expdate",
                                                    new QFilter[]{
                                                            new QFilter("prodinstcode", "=", productCode)
                                                    });
    }

    /***
     * 查询许可历史信息
     *
     * @param fileIds
     * @return
     */
    public static DynamicObjectCollection getLicenseDate4History(Set<String> fileIds) {
        // History rows for the given file ids, enabled or not.
        return QueryServiceHelper.query("mc_license", "id,file,activedate,expdate",
                                        new QFilter[]{
                                                new QFilter("file", "in", fileIds)
                                        });
    }


    public static String getSoftwareName(DynamicObject license, long tenantId) {
        String softwareName = license.getString("product");
        // The stored product name is returned only when it is non-empty, is not "V000733", and the
        // request language is zh_CN; every other case asks LicenseFileService by instance code and
        // tenant.
        if (StringUtils.isNotEmpty(softwareName)
                && !"V000733".equals(softwareName)
                && RequestContext.get().getLang() == Lang.zh_CN) {
            return softwareName;
        }

        String productCode = license.getString("prodinstcode");
        return LicenseFileService.getSoftwareNameByProductCode(productCode, tenantId);
    }

    /***
     * 把已有的对应软件代码、许可来源的许可全部设为无效
     *
     * @param signature 软件代码
     * @param source    许可来源
     * @param sns       序列号
     * @param productTags  商业许可数据也要考虑产品维度的区别
     *
     */
    private static void disableOthers(String signature, String source, Set<String> sns, Set<String> productTags) {
        // Loads the enabled rows of the signature and writes enable back onto each of them, so
        // rows are switched on or off here, not only off.
        DynamicObject[] mcLicenses = BusinessDataServiceHelper.load("mc_license",
                "enable,industry,productno,producttag",
                new QFilter[]{
                        new QFilter("softwarecode", "=", signature),
                        new QFilter("enable", "=", "1")
                });

        if (mcLicenses.length == 0) {
            return;
        }

        // 同个许可来源是互斥的，找出数据校验其他就可以了。
        for (DynamicObject lic : mcLicenses) {
            String licSource = lic.getString("industry");
            String licSn = lic.getString("productno");
            String licTag = lic.getString("producttag");

            // The flag is true only when the row's industry contains source and neither its serial
            // number nor its tag is in the new sets. Example: source "KBC", a row with industry
            // "KBC", productno "S9" and tag "T1", and sets without "S9" or "T1": it stays enabled.
            // A row whose productno is in sns is disabled. A null industry throws
            // NullPointerException.
            boolean needToEnable = licSource.contains(source) && !sns.contains(licSn) && !productTags.contains(licTag);
            lic.set("enable", needToEnable);
        }

        SaveServiceHelper.save(mcLicenses);
    }

    /***
     * 保留沙箱中存在的（可复用的），其他失效
     * @param signature 软件代码
     * @param retainIds
     */
    private static void disableOthers(String signature, List<Long> retainIds) {
        // Every enabled row of the signature whose id is not in retainIds is loaded and switched
        // off.
        DynamicObject[] mcLicenses = BusinessDataServiceHelper.load("mc_license",
                "enable,industry,productno,producttag",
                new QFilter[]{
                        new QFilter("softwarecode", "=", signature),
                        new QFilter("enable", "=", "1"),
                        new QFilter("id", "not in", retainIds)
                });

        if (mcLicenses.length == 0) {
            return;
        }

        for (DynamicObject lic : mcLicenses) {
            // enable is written as the string "0", as disableAll and saveMcLicense write "0" and
            // "1".
            lic.set("enable", "0");
        }

        SaveServiceHelper.save(mcLicenses);
    }

    /***
     * 设置当前租户下所有的许可为无效状态
     * @param softwareCode
     */
    public static void disableAll(String softwareCode) {
        // Disables every row of the software code, including ones already disabled, and opens no
        // transaction of its own.
        DynamicObject[] mcLicenses = BusinessDataServiceHelper.load("mc_license",
                                                                    "enable",
                                                                    new QFilter[]{
                                                                            new QFilter("softwarecode", "=", softwareCode)
                                                                    });

        if (mcLicenses.length == 0) {
            return;
        }

        for (DynamicObject lic : mcLicenses) {
            lic.set("enable", "0");
        }

        SaveServiceHelper.save(mcLicenses);
    }

    /**
     * Finds the row saveMcLicense overwrites: same software code, source and serial number, plus
     * the product tag when one is given.
     */
    private static DynamicObject get4Save(String softwareCode, String source, String sn, String productTag, String oldSn) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("softwarecode", "=", softwareCode));
        filters.add(new QFilter("industry", "=", source));

        filters.add(new QFilter("productno", "=", sn));

        if (StringUtils.isNotEmpty(productTag)) {
            filters.add(new QFilter("producttag", "=", productTag));
        }

        // The productno != oldSn filter is added next to productno = sn; when oldSn equals sn the
        // two cannot both hold, nothing matches, and saveMcLicense creates a new row.
        if (StringUtils.isNotEmpty(oldSn)) {
            filters.add(new QFilter("productno", "!=", oldSn));
        }

        // Loads the detail and app fields along with the header because saveMcLicense rebuilds the
        // detail collection of the row it gets.
        return BusinessDataServiceHelper.loadSingle("mc_license",
                CommonUtils.getField("mc_licensedetail", "group") + "," +
                        CommonUtils.getField("mc_licensedetail", "seq") + "," +
                        CommonUtils.getField("mc_licensedetail", "assignedcount") + "," +
                        CommonUtils.getField("mc_licensedetail", "remaincount") + "," +
                        CommonUtils.getField("mc_licensedetail", "totalcount") + "," +
                        CommonUtils.getField("mc_licensedetail", "groupactivedate") + "," +
                        CommonUtils.getField("mc_licensedetail", "groupexpdate") + "," +
                        CommonUtils.getField("mc_licensedetail", "groupnumber") + "," +
                        CommonUtils.getField("mc_licensedetail", "groupname") + "," +
                        CommonUtils.getField("mc_licensedetail", "app") + "," +
                        "activedate" + ","
                        + "type" + "," +
                        "expdate" + "," +
                        "prodinstcode" + "," +
                        "product" + "," +
                        "productno" + "," +
                        "softwarecode" + "," +
                        "industry" + "," +
                        "productversion" + "," +
                        "licensesource" + "," +
                        "enable" + "," +
                        "producttag" + "," +
                        "file" + "," +
                        "cdkey",
                filters.toArray(new QFilter[0]));
    }

    /***
     * 获取需要覆盖的许可
     * @param softwareCode  租户软件代码
     * @param source        新许可的许可来源 (商业许可)
     * @param productTag    新许可的产品范围 (商业许可)
     *
     * @return  返回需要覆盖的许可列表
     */
    private static DynamicObjectCollection getNeedCoverLicense(String softwareCode, String source, String productTag) {
        // Reads every enabled row of the software code and keeps those the new license does not
        // leave alone.
        DynamicObjectCollection mcLicenses = QueryServiceHelper.query("mc_license",
                                                                      "product,industry,producttag,activedate,expdate",
                                                                      new QFilter[]{
                                                                              new QFilter("softwarecode", "=", softwareCode),
                                                                              new QFilter("enable", "=", "1")
                                                                      });

        DynamicObjectCollection rs = new DynamicObjectCollection(mcLicenses.getDynamicObjectType(), null);
        for (DynamicObject lic : mcLicenses) {
            String licSource = lic.getString("industry");
            String licTag = lic.getString("producttag");

            // A row is skipped only when its industry contains source and productTag does not
            // contain its tag. Example: source "KBC", productTag "A,B". A row with industry "KBC"
            // and tag "A" is kept, because "A,B" contains "A". A row with tag "C" is skipped. A
            // row with industry "ICRM" is kept. A null industry or tag throws
            // NullPointerException.
            boolean needToEnable = licSource.contains(source) && !productTag.contains(licTag);
            if (needToEnable) {
                continue;
            }

            rs.add(lic);
        }

        return rs;
    }

    /**
     * Runs inside saveLicense's transaction; every exception here, including the empty-group
     * check, rolls back that batch.
     */
    private static void saveMcLicense(License license, String fileId, Tenant tenant) throws Exception {
        String signature = tenant.getSignature();
        String sn = license.getId();

        // 商业许可可能来源于其他租户，去除其他租户的商业许可数据
        String oldSn = license.getOldSn();

        String source = license.getSource();
        String tag = license.getProductTag();
        // An existing matching row is updated in place, keeping its id; without one a new
        // mc_license object is created.
        DynamicObject data = get4Save(signature, source, sn, tag, oldSn);
        if (Objects.isNull(data)) {
            data = BusinessDataServiceHelper.newDynamicObject("mc_license");
        }

        data.set("type", license.getRealType());
        data.set("activedate", license.getCreateDate());
        // 到期时间丢弃毫秒
        data.set("expdate", DateUtils.getDateWithoutMs(license.getExpireDate()));
        // The header fields are set on every save, so an existing row takes the new license's
        // values and is enabled again.
        data.set("prodinstcode", license.getProductInstanceID());
        data.set("product", license.getSoftwareName());

        data.set("productno", sn);
        data.set("cdkey", license.getCdKey());
        data.set("softwarecode", signature);
        data.set("industry", source);
        data.set("licensesource", tenant.getLicenseSource().getValue());
        data.set("producttag", tag);
        data.set("enable", "1");
        data.set("file", fileId);
        String version = license.getVersion();
        // Falls back to getProductVersion when the license has no version string.
        if (StringUtils.isEmpty(version)) {
            version = license.getProductVersion();
        }

        data.set("productversion", version);

        // 不用判断覆盖关系了(数据覆盖的时候填充实例码属性即可)
        DynamicObjectCollection mcLicDetails = data.getDynamicObjectCollection("mc_licensedetail");
        // Clearing first means a reused row loses all its old group rows, and only the groups of
        // this license remain.
        mcLicDetails.clear();

        // 标准组信息
        List moduleDetails = license.getModuleDetails();
        // A license with no groups is rejected before anything is saved, instead of storing a
        // header with no details.
        if (moduleDetails.isEmpty()) {
            throw new Exception(
                    ResManager.loadKDString("许可文件中分组列表为空，请检查",
                                            "LicenseService_24",
                                            "bos-mc-core", new Object[0]));
        }

        int index = 1;
        // 记录分组明细id => 应用
        Map<Long, Map<String, Object>> appDetailIdInfoMap = new HashMap<>();

        for (Object detail : moduleDetails) {
            ModuleLicenseInfo info = (ModuleLicenseInfo) detail;

            String groupNumber = info.getModuleName();
            // A group with no module name adds no detail row.
            if (StringUtils.isEmpty(groupNumber)) {
                continue;
            }

            // 分组没有可不能直接加到licdetail里面
            DynamicObject group = LicenseGroupService.getByNumber(groupNumber);

            List<Map<String, Object>> rentRange = info.getRentRange();
            // A group without rent ranges gets one range built from its own begin date, end date
            // and license count, so every group below yields at least one detail row.
            if (rentRange.isEmpty()) {
                Map<String, Object> range = new HashMap<>();
                // The dates are written as "yyyy-MM-dd HH:mm:ss" text and parsed back in the loop,
                // so milliseconds are dropped.
                range.put("beginDate", DateUtils.getDate(info.getBeginDate().getTime(), "yyyy-MM-dd HH:mm:ss"));
                range.put("endDate", DateUtils.getDate(info.getEndDate().getTime(), "yyyy-MM-dd HH:mm:ss"));
                range.put("count", info.getLicenseNum());
                rentRange.add(range);
            }
            // Each rent range becomes its own detail row; for example, a group with two ranges
            // gives two rows for the same group, each with its own dates and count.
            for (Map<String, Object> range : rentRange) {
                Date endDate = DateUtils.getDateByString((String) range.get("endDate"));

                DynamicObject mcLicDetail = mcLicDetails.addNew();
                mcLicDetail.set("seq", index);
                mcLicDetail.set("assignedcount", 0);
                mcLicDetail.set("remaincount", 0);
                mcLicDetail.set("totalcount", range.get("count"));
                mcLicDetail.set("groupactivedate", DateUtils.getDateByString((String) range.get("beginDate")));
                mcLicDetail.set("groupexpdate", endDate);
                if (Objects.nonNull(group)) {
                    mcLicDetail.set("group", group.getPkValue());
                } else {
                    mcLicDetail.set("groupnumber", groupNumber.trim());
                    mcLicDetail.set("groupname", info.getGroupName());
                }

                // 设置分组对应的应用
                setLicenseApps(mcLicDetail, info, appDetailIdInfoMap);
            }
        }

        // The save must come before setLicenseAppsInfo, because its UPDATE finds app rows by
        // FPKID, and those rows exist only once this save has written them.
        SaveServiceHelper.save(new DynamicObject[]{data});

        // 收集所有分组明细下的应用
        List<DynamicObject> appDetails = new ArrayList<>();
        for (DynamicObject mcLicDetail : mcLicDetails) {
            DynamicObjectCollection apps = mcLicDetail.getDynamicObjectCollection("app");
            appDetails.addAll(apps);
        }

        // KBC多许可 补充应用信息
        setLicenseAppsInfo(appDetailIdInfoMap, appDetails);
    }


    /**
     * Adds app rows only when the group's sub-modules are Maps, which is checked on the first
     * element only; for any other type the detail row keeps no apps.
     */
    private static void setLicenseApps(DynamicObject mcLicDetail,
                                       ModuleLicenseInfo info, Map<Long, Map<String,
                                       Object>> appDetailIdInfoMap) {
        // 获取分组中应用根节点的状态 (子节点为Map说明是kbc多许可)
        List subModules = info.getSubModules();
        if (subModules.isEmpty()) {
            return;
        }

        if (!(subModules.get(0) instanceof Map)) {
            return;
        }

        // 赋值应用
        DynamicObjectCollection appDetails = mcLicDetail.getDynamicObjectCollection("app");
        // Rows already in the app collection are dropped, so the apps exactly match the flattened
        // list.
        appDetails.clear();

        // 如果分组中存在多个应用的多个日期的，平铺出来
        List<Map<String, Object>> apps = getSubModules(subModules);
        for (Map<String, Object> app : apps) {
            DynamicObject appDetail = appDetails.addNew();
            // 预先设置pkid
            long appDetailId = DB.genLongId("T_MC_LICENSE_APP");
            appDetail.set("pkid", appDetailId);
            appDetailIdInfoMap.put(appDetailId, app);
        }
    }

    /**
     * Flattens apps to one entry per date range: an app with no "rentRange" is kept as it is, and
     * one with N ranges becomes N copies.
     */
    private static List<Map<String, Object>> getSubModules(List subModules) {
        List<Map<String, Object>> list = new ArrayList<>(subModules.size());
        for (Object subModule : subModules) {
            Map<String, Object> app = (Map<String, Object>) subModule;
            if (Objects.isNull(app.get("rentRange"))) {
                list.add(app);
                continue;
            }

            // 许可APP上的时间优先级高于APP的时间
            JSONArray ranges = (JSONArray) app.get("rentRange");
            for (Object r : ranges) {
                JSONObject range = (JSONObject) r;
                // 直接存在内部map里面的，改动后的key不影响原数据
                Map<String, Object> copyApp = new HashMap<>(app);
                copyApp.put("beginDate", range.get("beginDate"));
                copyApp.put("endDate", range.get("endDate"));

                list.add(copyApp);
            }
        }

        return list;
    }

    private static void setLicenseAppsInfo(Map<Long, Map<String, Object>> appIdInfoMap,
                                           List<DynamicObject> appDetails) {
        // Nothing to update when no detail row got apps, for example when no group had Map
        // sub-modules.
        if (appDetails.isEmpty()) {
            return;
        }

        String sql = "UPDATE T_MC_LICENSE_APP SET FACTIVEDATE = ?, FEXPDATE = ?, " +
                "FAPPNUMBER = ?, FAPPNAME = ? WHERE FPKID = ?";
        List<Object[]> paramList = new ArrayList<>(appDetails.size());
        for (DynamicObject appDetail : appDetails) {
            Long pkId = (Long) appDetail.getPkValue();
            Map<String, Object> appInfo = appIdInfoMap.get(pkId);
            // App rows whose pk is not in the map are skipped, so their date, number and name
            // columns stay as saved.
            if (Objects.isNull(appInfo)) {
                continue;
            }

            Date beginDate = DateUtils.getDateByString((String) appInfo.get("beginDate"));
            Date endDate = DateUtils.getDateByString((String) appInfo.get("endDate"));

            // The app number comes from the flattened map's "simpleCode" and the name from "name";
            // the dates are parsed from the beginDate and endDate text.
            String appNumber = (String) appInfo.get("simpleCode");
            String appName = (String) appInfo.get("name");

            paramList.add(new Object[]{beginDate, endDate, appNumber, appName, pkId});
        }

        if (CollectionUtils.isNotEmpty(paramList)) {
            // All parameter sets run as one batch on the basedata route.
            DB.executeBatch(DBRoute.basedata, sql, paramList);
        }
    }

    private static DynamicObject[] getLicenseApps(List<String> appNumbers) {
        // Loads the ids of the business apps whose numbers are in appNumbers.
        return BusinessDataServiceHelper.load("bos_devportal_bizapp", "id",
                                              new QFilter[]{
                                                      new QFilter("number", "in", appNumbers)
                                              });
    }

    /***
     * 是否有分组权限 (此方法包括了license和licenseSource验证)
     *
     * @param tenantId
     * @param signature
     * @param groupId
     * @param groupNumber
     * @return
     */
    public static boolean hasGroupRight(long tenantId, String signature, long groupId, String groupNumber) {
        // Checks by group number first, against the detail rows of the signature's enabled
        // licenses, and falls back to the group-id overload when no dated detail is found.
        DynamicObjectCollection licList = QueryServiceHelper.query("mc_license",
                "id", new QFilter[]{
                        new QFilter("softwarecode", "=", signature),
                        new QFilter("enable", "=", "1")
                });

        List<Long> licenseIds = licList.stream().map(lic -> lic.getLong("id")).collect(Collectors.toList());

        DynamicObject detail = QueryServiceHelper.queryOne("mc_licensedetail",
                                                           "activedate,expdate,groupnumber,groupname",
                                                           new QFilter[]{
                                                                   new QFilter("licenseid", "in", licenseIds),
                                                                   new QFilter("groupnumber", "=", groupNumber)
                                                           });

        if (Objects.isNull(detail)) {
            // No detail carries this group number under the enabled licenses, so the check is done
            // by group id instead.
            return hasGroupRight(tenantId, signature, groupId);
        }

        Date activeDate = detail.getDate("activedate");
        Date expireDate = detail.getDate("expdate");
        if (Objects.isNull(activeDate) || Objects.isNull(expireDate)) {
            return hasGroupRight(tenantId, signature, groupId);
        }

        Date now = new Date();
        // Both comparisons are strict, so a request at exactly activedate or expdate returns
        // false.
        return (now.after(activeDate) && now.before(expireDate));
    }

    /**
     * 是否有分组权限 (此方法包括了license和licenseSource验证)
     */
    public static boolean hasGroupRight(long tenantId, String signature, long groupId) {

        // 校验许可到期时间
        DynamicObject data = QueryServiceHelper.queryOne("mc_license",
                "activedate,expdate,mc_licensedetail.groupactivedate as groupactivedate,mc_licensedetail.groupexpdate as groupexpdate",
                new QFilter[]{
                        new QFilter("softwarecode", "=", signature),
                        new QFilter("enable", "=", "1"),
                        new QFilter("mc_licensedetail.group", "=", groupId)
                });

        if (Objects.isNull(data)) {
            return TmpLicenseUtils.hasGroupRight(tenantId, groupId);
        }

        Date activeDate = data.getDate("groupactivedate");
        if (Objects.isNull(activeDate)) {
            activeDate = data.getDate("activedate");
        }

        Date expireDate = data.getDate("groupexpdate");
        // If both the group and the license lack a date, Date.after or before receives null and
        // throws NullPointerException.
        if (Objects.isNull(expireDate)) {
            expireDate = data.getDate("expdate");
        }

        Date now = new Date();
        return (now.after(activeDate) && now.before(expireDate));
    }

    public static JSONObject getLicenseContent(License license) {
        // Flattens a License into one JSONObject; dates become "yyyy-MM-dd HH:mm:ss" text, and
        // userName is filled with the license id rather than parsed again.
        JSONObject content = new JSONObject();
        content.put("id", license.getId());
        content.put("productID", license.getProductID());
        content.put("productTag", license.getProductTag());
        content.put("industry", license.getIndustry());
        // 用户名减少一次解析
        content.put("userName", license.getId());
        content.put("softwareName", license.getSoftwareName());
        content.put("version", license.getVersion());
        content.put("productVersion", license.getProductVersion());
        content.put("softwareCode", license.getSoftwareCode());
        content.put("trial", license.isTrial());
        content.put("licenseType", license.getLicenseType());
        content.put("licCreateDate", DateUtils.formatDate(license.getLicCreateDate(),
                                                          "yyyy-MM-dd HH:mm:ss"));
        content.put("createDate", DateUtils.formatDate(license.getCreateDate(),
                                                       "yyyy-MM-dd HH:mm:ss"));
        content.put("expireDate", DateUtils.formatDate(license.getExpireDate(),
                                                       "yyyy-MM-dd HH:mm:ss"));
        content.put("regUsers", license.getRegUsers());
        content.put("productInstanceID", license.getProductInstanceID());
        content.put("moduleDetails", license.getModuleDetails());
        content.put("type", license.getType());
        content.put("source", license.getSource());

        // KBC多许可字段
        LicenseProductCustomer customer = license.getCustomer();
        // tid is stored as JSON null when the license has no customer; productInfos below is left
        // out altogether when absent.
        content.put("tid", Objects.isNull(customer) ? null : customer.getTid());

        // KBC多许可字段
        List<LicenseProductInfo> productInfoList = license.getProductInfoList();
        if (Objects.nonNull(productInfoList)) {
            content.put("productInfos", productInfoList);
        }

        // KBC多许可字段
        content.put("sceneType", license.getSceneType());

        // 商业许可的水印字段
        content.put("showWatermark", license.isShowWatermark());

        // 产品是否为免费试用
        String marketLicType = Optional.ofNullable(license.getMarketLicType()).orElse("0");
        content.put("marketLicType", marketLicType);

        return content;
    }

    private static String toLowerCaseFirstOne(String s) {
        // Example: "SoftwareCode" becomes "softwareCode" and "moduleDetails" is returned
        // unchanged; an empty string throws on charAt(0).
        if (Character.isLowerCase(s.charAt(0))) {
            return s;
        } else {
            return Character.toLowerCase(s.charAt(0)) + s.substring(1);
        }
    }

    public static String getProductName(String product) {
        // Falls back to the input code when SOFTWARE_MAP has no entry for it or maps it to an
        // empty name.
        String name = Constants.SOFTWARE_MAP.get(product);
        if (StringUtils.isNotEmpty(name)) {
            return name;
        }

        return product;
    }

    /**
     * 获取OEM许可 CP_DATA_CENTER 分组启用字段值
     *
     * @param softwareCode 租户识别符
     */
    public static Pair<Long, Boolean> getOemLicEnableDataCenterNum(String softwareCode) {
        // The key is the largest CP_DATA_CENTER total across enabled OEM licenses, never below the
        // default of 1; the value tells whether any such group was found.
        Pair<Long, Boolean> result = new Pair<>();
        // 数据中心启用数
        long enableDcNum = LicenseService.OEM_LIC_DEFAULT_ENABLE_DATA_CENTER_NUM;
        boolean exitsGroupNumber = false;
        // Each returned row pairs a license with one detail's group number and total count.
        DynamicObjectCollection col = QueryServiceHelper.query("mc_license",
                "softwarecode,productno,enable,mc_licensedetail.groupnumber,mc_licensedetail.totalcount",
                new QFilter[]{
                        new QFilter("softwarecode", "=", softwareCode),
                        new QFilter("enable", "=", "1"),
                });

        for (DynamicObject c : col) {
            String productNo = c.getString("productno");
            // Only serial numbers starting with ISVOEM or DEVOEM in any case count; a null
            // productno throws NullPointerException.
            if (!productNo.toUpperCase().startsWith("ISVOEM")
                    && !productNo.toUpperCase().startsWith("DEVOEM")) {
                continue;
            }

            String groupNumber = c.getString("mc_licensedetail.groupnumber");
            if (!OEM_LIC_ENABLE_DATA_CENTER_FIELD.equals(groupNumber)) {
                continue;
            }
            exitsGroupNumber = true;
            long licEnableDcNum = c.getLong("mc_licensedetail.totalcount");
            // Example: totals 3 and 5 give 5, and a single total of 0 leaves the default 1.
            enableDcNum = Math.max(enableDcNum, licEnableDcNum);
        }
        result.setKey(enableDcNum);
        result.setValue(exitsGroupNumber);
        return result;
    }

    /***
     * 获取KBC的密钥
     * @param content   许可内容
     * @return  KBC的多许可密钥
     */
    private static String getKbcSecretKey(String content) {
        // Uses javax.json rather than fastjson. Invalid JSON, a non-object top level, or a
        // secretKey that is not a string (a JSON null included) throws inside the try and yields
        // null.
        try {
            JsonReader reader = Json.createReader(new StringReader(content));
            JsonObject json = reader.readObject();
            if (Objects.isNull(json.get("secretKey"))) {
                return null;
            }

            return json.getString("secretKey");
        } catch (Exception ignored) {
            // 非kbc多许可返回null
        }

        return null;
    }

    /***
     * 判断是否是ICRM的加密许可
     * @param content
     * @return  是否是ICRM的加密许可
     */
    private static boolean isICRMLicense(String content) {
        try {
            JSONObject json = JSONObject.parseObject(content);
            // True only when the content parses as a fastjson object with a non-null "data" field;
            // a JSON array or invalid text fails to parse and returns false.
            return Objects.nonNull(json.get("data"));
        } catch (Exception ignored) {
            // 解析失败说明不是ICRM许可
        }

        return false;
    }

    private static boolean isREGLicense(String content) {
        // Only a literal "[" as the very first character counts; leading whitespace does not, and
        // null content throws NullPointerException.
        return content.startsWith("[");
    }
}
