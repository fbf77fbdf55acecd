/*
 * Checks a tenant's license import before it is applied and stops with an Exception carrying a
 * localized message at the first rule that fails. beforeUpdate runs the checks in a fixed order:
 * OEM/region agreement, one source and unique product tags, keyword rejection, software code
 * matching, version agreement, minimum platform and management-center versions, and agreeing group
 * expiry dates. The central structure is the "sand table" from getSandTable, a map from product
 * tag to either an incoming License or an existing DynamicObject record, modelling the license set
 * after the import. Later checks branch on which of the two types each value is.
 * checkValidProducts then lists existing unexpired licenses the sand table no longer holds.
 */
package kd.bos.mc.service;

import com.kd.tenant.license.License;
import com.kd.tenant.license.ModuleLicenseInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.Constants;
import kd.bos.mc.common.enums.EnvRegion;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.service.CosmicInformationServiceHelper;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.upgrade.MCVersionUtils;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.LicenseUtil;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;

public class LicenseAccessService {
    private static final String PRODUCT_VERSION_70 = "7.0";
    /**
     * Only these two tags take part in the version-agreement rules in checkDiffVersion,
     * getSandTable and has70Constellation, and only they make isCosmicOrConstellation return true.
     */
    private static final String PRODUCT_TAG_CONSTELLATION = "PN-05-2022-1160";
    private static final String PRODUCT_TAG_COSMIC = "PN-05-2021-0001";
    private static final String[] PRODUCT_TAGS = {PRODUCT_TAG_CONSTELLATION, PRODUCT_TAG_COSMIC};
    private static final Logger LOGGER = LoggerBuilder.getLogger(LicenseAccessService.class);

    /**
     * Takes the uploaded files (each with child licenses) and the target tenant, and returns
     * human-readable lines for existing unexpired licenses the import would drop; an empty list
     * means nothing still valid is lost.
     */
    public static List<String> beforeUpdate(List<License> licenseFiles, Tenant tenant) throws Exception {
        // OEM互斥，需要放到更新前判断
        checkOemMutex(tenant, licenseFiles);
        //先判断是否有问题，如果有直接返回
        checkSource(licenseFiles);
        //如果是gPaas的许可禁止导入，不管是单导入还是混合导入
        if (checkHasGPaas(licenseFiles)) {
            throw new Exception(ResManager.loadKDString("不支持gPaaS许可的导入，请登录gPaaS管理后台（OMP），在“人员和组织->许可管理”处导入gPaaS许可", "LicenseService_13", "bos-mc-core"));
        }
        // The software code check runs only when the tenant's license source is neither public nor
        // ISV; it also rewrites the tenant signature, which the later lookups by signature then
        // use.
        LicenseSource ls = tenant.getLicenseSource();
        if (!ls.isFromPublic() && !ls.isFromIsv()) {
            checkSoftwareCode(tenant, licenseFiles);
        }
        // Flattens the children of every file so that checkDiffVersion compares versions across
        // all files, e.g. one file with a PRODUCT_TAG_COSMIC child at "6.0" and another with a
        // PRODUCT_TAG_CONSTELLATION child at "7.0" gives two versions and fails.
        List<Object> imports = new ArrayList<>(4);
        for (License lic : licenseFiles) {
            imports.addAll(lic.getChildren());
        }
        checkDiffVersion(imports);
        DynamicObjectCollection mcLicenses = LicenseService.getMcLicenses4Entry(tenant.getSignature());
        Map<String, Object> sandTable = getSandTable(licenseFiles, mcLicenses);
        checkProductVersion(sandTable, (Long) tenant.getCluster().getPkValue());
        // The resulting table is checked for mixed versions only when no existing
        // PRODUCT_TAG_CONSTELLATION record is at "7.0"; in that case getSandTable may already have
        // removed one of the two products.
        if (!has70Constellation(mcLicenses)) {
            checkDiffVersion(sandTable.values());
        }
        checkLicenseGroup(sandTable);
        // 返回更新后不再保留但仍未过期的现有许可
        return checkValidProducts(sandTable, mcLicenses);
    }

    /**
     * Collects the ids of the existing records still present in the sand table, then, for every
     * other existing record that has not yet expired, adds a numbered line with its product and
     * expiry date.
     */
    public static List<String> checkValidProducts(Map<String, Object> sandTable,
                                                  DynamicObjectCollection mcLicenses) {
        List<Long> retainIds = new ArrayList<>(4);
        for (Object o : sandTable.values()) {
            if (!(o instanceof DynamicObject)) {
                continue;
            }
            retainIds.add(((DynamicObject) o).getLong("id"));
        }
        Date now = new Date();
        List<String> validProducts = new ArrayList<>(mcLicenses.size());
        // seq grows only when a line is added, so numbering stays contiguous: if records 1 and 3
        // are dropped and unexpired but 2 has expired, the lines are numbered 1 and 2.
        int seq = 0;
        for (DynamicObject lic : mcLicenses) {
            if (retainIds.contains(lic.getLong("id"))) {
                continue;
            }
            // 未过期的才添加
            if (!now.after(lic.getDate("expdate"))) {
                validProducts.add(String.format("%s、[%s]许可到期时间为：%s。", ++seq,
                        lic.get("product"), lic.get("expdate")));
            }
        }
        return validProducts;
    }

    /**
     * Rejects an upload whose top-level files report more than one source, then rejects any
     * product tag appearing twice among the children of all files, even across different files.
     */
    private static void checkSource(List<License> licensesFiles) throws Exception {
        Set<String> sources = licensesFiles.stream().map(License::getSource).collect(Collectors.toSet());
        //不能有多份许可内容是不同的来源
        if (sources.size() > 1) {
            throw new Exception(ResManager.loadKDString("存在多份不同来源的许可内容，请检查", "LicenseService_2", "bos-mc-core"));
        }
        List<String> tags = new ArrayList<>(licensesFiles.size());
        for (License licensesFile : licensesFiles) {
            for (License lic : licensesFile.getChildren()) {
                String tag = lic.getProductTag();
                if (tags.contains(tag)) {
                    throw new Exception(ResManager.loadKDString("存在相同产品标识的许可信息，请检查", "LicenseService_3", "bos-mc-core"));
                }
                tags.add(tag);
            }
        }
    }

    /**
     * Recomputes the tenant signature from the bill number, the creation date without milliseconds
     * and the current signature, and stores it on the tenant, so every check after this one sees
     * the new value.
     */
    public static void checkSoftwareCode(Tenant tenant, List<License> licenses) throws Exception {
        String billNo = tenant.getBillNo();
        Date createDate = DateUtils.getDateWithoutMs(tenant.getCreateDate());
        LOGGER.warn(ResManager.loadKDString("校正特征码，billNo：%1$s，createDate：%2$s", "LicenseService_28", "bos-mc-core", billNo, createDate));
        String signature = LicenseUtil.generateSignature(billNo, String.valueOf(createDate), tenant.getSignature());
        tenant.setSignature(signature);
        // The MSHA state comes from the imported licenses first; only when none of them shows it
        // is the tenant's existing group right queried.
        boolean hasMsHa = checkHasMsHa(licenses);
        if (!hasMsHa) {
            long haGroupId = LicenseGroupService.getIdByNumber("MSHA");
            hasMsHa = LicenseService.hasGroupRight(tenant.getId(), tenant.getSignature(),
                    haGroupId, "MSHA");
        }
        // Mismatches are collected rather than thrown one at a time, so one message names every
        // failing license.
        List<String> invalidLicTags = new ArrayList<>(licenses.size());
        for (License license : licenses) {
            String sn = license.getId();
            // A serial containing "DEV" in any letter case, e.g. "abcDev01", skips the match
            // check.
            if (sn.toUpperCase().contains("DEV")) {
                // 开发版不需要核对
                continue;
            }
            String licSignature = license.getSoftwareCode();
            // An empty software code fails at once, unlike a mismatch, which is only collected.
            if (StringUtils.isEmpty(licSignature)) {
                throw new Exception(String.format(ResManager.loadKDString("许可[%s]软件特征码为空", "LicenseService_4", "bos-mc-core"), license.getSoftwareName()));
            }
            if (isCurrentSoftwareCode(tenant, licSignature, hasMsHa)) {
                continue;
            }
            // 优先使用文件名，其次软件名称，最后序列号
            String tag = license.getFilename();
            if (StringUtils.isEmpty(tag)) {
                tag = license.getSoftwareName();
            }
            if (StringUtils.isEmpty(tag)) {
                tag = sn;
            }
            invalidLicTags.add(tag);
        }
        if (invalidLicTags.isEmpty()) {
            return;
        }
        // 这里收集的是不通过的产品标识或许可名称，导入不通过时，都要提示
        throw new Exception(String.format(ResManager.loadKDString("许可[%s]软件特征码不匹配", "LicenseService_5", "bos-mc-core"), String.join("、", invalidLicTags)));
    }

    /**
     * With MSHA active, a 32-character code is split into two 16-character halves and either half
     * may match; otherwise the whole code is compared. Each candidate passes if it equals the
     * old-style signature derived from the bill number or the tenant's current signature.
     */
    private static boolean isCurrentSoftwareCode(Tenant tenant, String licSignature, boolean hasMsHa) throws Exception {
        // MS HA环境下32位的软件特征码由两个16位特征码组成，任一匹配即通过
        List<String> codes = new ArrayList<>(2);
        if (licSignature.length() == 32 && hasMsHa) {
            LOGGER.info("Checking ha license.");
            // 当前环境是MS | HA时，先取前16位对比
            codes.add(licSignature.substring(0, 16));
            codes.add(licSignature.substring(16));
        } else {
            codes.add(licSignature);
        }
        String number = tenant.getBillNo();
        for (String code : codes) {
            String oldSignature = LicenseUtil.generateOldSignature(number);
            String signature = tenant.getSignature();
            LOGGER.info(String.format("license.softwareCode：%s；model.signature：%s", code, signature));
            if (code.equals(oldSignature) || code.equals(signature)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts a mix of incoming License objects and existing records. Only entries tagged with one
     * of PRODUCT_TAGS add a version (getVersion for a License, "productversion" for a record), and
     * more than one distinct value fails. A null version counts as one distinct value.
     */
    private static void checkDiffVersion(Collection<Object> licenses) throws Exception {
        Set<String> versions = new HashSet<>(licenses.size());
        for (Object o : licenses) {
            if (o instanceof License && ArrayUtils.contains(PRODUCT_TAGS, ((License) o).getProductTag())) {
                versions.add(((License) o).getVersion());
            }
            if (o instanceof DynamicObject && ArrayUtils.contains(PRODUCT_TAGS, ((DynamicObject) o).getString("producttag"))) {
                versions.add(((DynamicObject) o).getString("productversion"));
            }
        }
        if (versions.size() > 1) {
            throw new Exception(ResManager.loadKDString("不同版本的苍穹与星瀚产品许可无法混用。若要使用新许可，请先清空许可，再导入", "LicenseService_6", "bos-mc-core"));
        }
    }

    /**
     *  是否包含gPaaS关键字的许可内容
     *
     * @param licenseFiles 导入的许可内容
     * @return 软件名称或分组名称中是否出现gPaaS关键字
     */
    private static boolean checkHasGPaas(List<License> licenseFiles) {
        // A child with an empty software name is skipped whole, so its module group names are not
        // searched either.
        for (License licensesFile : licenseFiles) {
            for (License license : licensesFile.getChildren()) {
                String softwareName = license.getSoftwareName();
                if (StringUtils.isEmpty(softwareName)) {
                    continue;
                }
                if (softwareName.toLowerCase().contains("gpaas")) {
                    return true;
                }
                // Every module detail is cast to ModuleLicenseInfo, so a detail of another type
                // raises ClassCastException here.
                List moduleDetails = license.getModuleDetails();
                for (Object detail : moduleDetails) {
                    ModuleLicenseInfo info = (ModuleLicenseInfo) detail;
                    String licGroupName = info.getGroupName();
                    if (StringUtils.isEmpty(licGroupName)) {
                        continue;
                    }
                    if (licGroupName.toLowerCase().contains("gpaas")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断是否有的含有MS Ha的产品，如果有MS Ha产品，则为MS系HA环境
     *
     * @param licenses 新导入的许可
     * @return 是否MS系HA环境
     */
    private static boolean checkHasMsHa(List<License> licenses) {
        // Only licenses whose software code is exactly 32 characters are inspected for an active
        // MSHA group.
        for (License license : licenses) {
            String softwareCode = license.getSoftwareCode();
            if (StringUtils.isEmpty(softwareCode) || softwareCode.length() != 32) {
                continue;
            }
            if (checkHasGroup(license, "MSHA")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first module whose module name equals groupNumber decides the result: true only when now
     * lies strictly between its begin and end dates, and later modules with the same name are not
     * examined.
     */
    private static boolean checkHasGroup(License licenseFile, String groupNumber) {
        List moduleDetails = licenseFile.getModuleDetails();
        for (Object detail : moduleDetails) {
            ModuleLicenseInfo info = (ModuleLicenseInfo) detail;
            String licGroupNumber = info.getModuleName();
            if (!groupNumber.equals(licGroupNumber)) {
                continue;
            }
            Date now = new Date();
            return now.after(info.getBeginDate()) && now.before(info.getEndDate());
        }
        return false;
    }

    /**
     * 校验待导入许可要求的最低星瀚版本和管理中心版本
     *
     * @param sandTable 要导入（更新）的控制表
     * @param clusterId 集群id
     * @throws Exception 当前版本低于许可要求的版本时提示
     */
    private static void checkProductVersion(Map<String, Object> sandTable, Long clusterId) throws Exception {
        // Reads the current platform version for the cluster and the management-center version
        // once, then checks only incoming License entries; existing records in the sand table are
        // not checked.
        String cosmicCurrentVersion = EnvironmentService.getEnvVersionFromDcs(clusterId, "cosmic_bos");
        String mcCurrentVersion = MCVersionUtils.getMcVersion();
        for (Object o : sandTable.values()) {
            if (!(o instanceof License)) {
                continue;
            }
            License child = (License) o;
            // 外部版本号为空时取内部版本号
            String version = child.getVersion();
            if (StringUtils.isEmpty(version)) {
                version = child.getProductVersion();
            }
            if (StringUtils.isEmpty(version)) {
                throw new Exception(ResManager.loadKDString("“外部版本号”和“内部版本号”不能同时为空", "LicenseService_7", "bos-mc-core"));
            }
            String productTag = child.getProductTag();
            // Looks up the minimum versions for this tag and version in mc_license_version; with
            // no matching row the product has no version requirement.
            DynamicObject relation = QueryServiceHelper.queryOne("mc_license_version",
                    "mc,cosmic",
                    new QFilter[]{
                            new QFilter("number", "=", productTag),
                            new QFilter("version", "=", version)});
            // 关联关系没有匹配到直接放过，其实就是不需要走产品控制
            if (Objects.isNull(relation)) {
                continue;
            }
            String cosmicLeastVersion = relation.getString("cosmic");
            // The platform comparison is skipped when the cluster reports no version, while the
            // management-center comparison always runs; a negative compareVersion result is
            // treated as "current below required".
            if (StringUtils.isNotEmpty(cosmicCurrentVersion) && Tools.compareVersion(cosmicCurrentVersion, cosmicLeastVersion) < 0) {
                LOGGER.warn(ResManager.loadKDString("当前星瀚版本：{}", "LicenseService_8", "bos-mc-core"), cosmicCurrentVersion);
                throw new Exception(String.format(ResManager.loadKDString("该许可版本为%1$s，请先更新星瀚版本至%2$s及以上", "LicenseService_9", "bos-mc-core"), version, cosmicLeastVersion));
            }
            String mcLeastVersion = relation.getString("mc");
            int compare = Tools.compareVersion(mcCurrentVersion, mcLeastVersion);
            if (compare < 0) {
                LOGGER.info(ResManager.loadKDString("当前管理中心版本：{}", "LicenseService_10", "bos-mc-core"), mcCurrentVersion);
                throw new Exception(String.format(ResManager.loadKDString("该许可版本为%1$s，请先更新管理中心版本至%2$s及以上", "LicenseService_11", "bos-mc-core"), version, mcLeastVersion));
            }
        }
    }

    /**
     * Builds, for each sand table entry, a map from group number to expiry in milliseconds, merges
     * these into group number to the set of expiries, and fails listing "name(number)" for every
     * group with more than one distinct expiry.
     */
    private static void checkLicenseGroup(Map<String, Object> sandTable) throws Exception {
        // 导入与导入的，导入与数据库的分组到期时间要一致
        Collection<String> langNumbers = Constants.LANG_LIC_MAP.values();
        // 每个许可中“分组到期时间”不一样
        List<Map<String, Long>> expDateList = new ArrayList<>();
        // 收集所有的分组tag和名称，用于最后提示
        Map<String, String> numberNameMap = new HashMap<>();
        for (Object o : sandTable.values()) {
            if (o instanceof License) {
                List modules = ((License) o).getModuleDetails();
                // If the first module of any incoming License is not a ModuleLicenseInfo, the
                // whole check returns without comparing anything.
                if (!(modules.get(0) instanceof ModuleLicenseInfo)) {
                    return;
                }
                Map<String, Long> currentExpDates = new HashMap<>(modules.size());
                for (Object m : modules) {
                    ModuleLicenseInfo module = (ModuleLicenseInfo) m;
                    String number = module.getModuleName();
                    if (StringUtils.isEmpty(number)) {
                        continue;
                    }
                    // Groups whose numbers appear among the values of Constants.LANG_LIC_MAP are
                    // left out of the comparison.
                    if (langNumbers.contains(number)) {
                        // 多语言先不管，没法修改
                        continue;
                    }
                    if (!numberNameMap.containsKey(number)) {
                        numberNameMap.put(number, module.getGroupName());
                    }
                    // Dropping milliseconds makes two expiries that differ only below one second
                    // compare equal.
                    Date currentExpDate = DateUtils.getDateWithoutMs(module.getEndDate());
                    if (Objects.isNull(currentExpDate)) {
                        continue;
                    }
                    long currentExpTime = currentExpDate.getTime();
                    // store exp:0 as unable to insert repeated elements
                    // 同一个分组在一个许可里有多个时间，也没法比，所以这种情况也直接放过了
                    if (currentExpDates.containsKey(number)) {
                        // A group repeated inside one license is stored as 0; if no other entry
                        // has that group, its set is {0} and it passes, but a set like {0, T} from
                        // another entry has two values and fails.
                        currentExpTime = 0L;
                    }
                    currentExpDates.put(number, currentExpTime);
                }
                expDateList.add(currentExpDates);
            } else {
                // Existing records are compared through their stored details; the group number
                // falls back to groupinfonumber and the name to groupinfoname, and a detail with
                // neither number is skipped.
                DynamicObjectCollection details = LicenseService.getDetails4Compare(
                        ((DynamicObject) o).getLong("id"));
                Map<String, Long> currentExpDates = new HashMap<>(details.size());
                for (DynamicObject detail : details) {
                    String number = detail.getString("groupnumber");
                    // 两套名称映射
                    if (StringUtils.isEmpty(number)) {
                        // 免费分组
                        number = detail.getString("groupinfonumber");
                    }
                    if (StringUtils.isEmpty(number)) {
                        continue;
                    }
                    if (langNumbers.contains(number)) {
                        // 多语言先不管
                        continue;
                    }
                    if (!numberNameMap.containsKey(number)) {
                        String name = detail.getString("groupname");
                        if (StringUtils.isEmpty(name)) {
                            name = detail.getString("groupinfoname");
                        }
                        numberNameMap.put(number, name);
                    }
                    Date currentExpDate = DateUtils.getDateWithoutMs(detail.getDate("expdate"));
                    if (Objects.isNull(currentExpDate)) {
                        continue;
                    }
                    long currentExpTime = currentExpDate.getTime();
                    // store exp:0 as unable to insert repeated elements
                    if (currentExpDates.containsKey(number)) {
                        currentExpTime = 0L;
                    }
                    currentExpDates.put(number, currentExpTime);
                }
                expDateList.add(currentExpDates);
            }
        }
        // 收集所有的时间和许可产品
        Map<String, Set<Long>> expDates = new HashMap<>(32);
        for (Map<String, Long> currentExpDates : expDateList) {
            for (Map.Entry<String, Long> e : currentExpDates.entrySet()) {
                String number = e.getKey();
                // Merges every per-license map so each group number ends with the set of all
                // expiries seen for it across incoming and existing licenses.
                if (Objects.isNull(expDates.get(number))) {
                    expDates.put(number, new HashSet<>());
                }
                expDates.get(number).add(e.getValue());
            }
        }
        // 记录时间不同的分组，导入失败时提示
        List<String> repeatedNumbers = expDates.entrySet().stream()
                .filter(e -> e.getValue().size() > 1)
                .map(Map.Entry::getKey).collect(Collectors.toList());
        if (repeatedNumbers.isEmpty()) {
            return;
        }
        throw new Exception(ResManager.loadKDString("%s与系统中对应的分组到期时间不一致，请检查", "LicenseService_12", "bos-mc-core",
                repeatedNumbers.stream().map(n -> String.format("%s(%s)", numberNameMap.get(n), n))
                        .collect(Collectors.joining("、"))
        ));
    }

    /**
     * Reads the regions of the tenant's enabled data centers and the existing licenses for the
     * tenant signature; with no regions and no licenses there is nothing to compare.
     */
    public static void checkOemMutex(Tenant tenant, List<License> newLic) throws Exception {
        List<Long> ids = DataCenterService.getEnableDCIdListByTenantId(tenant.getId()).stream().map(Long::parseLong).collect(Collectors.toList());
        Map<Long, EnvRegion> regionMap = CosmicInformationServiceHelper.mergeEnvRegion(ids, rs -> rs);
        DynamicObjectCollection mcLicense4Cosmic = LicenseService.getMcLicense4Cosmic(tenant.getSignature());
        if (regionMap.isEmpty() && mcLicense4Cosmic.isEmpty()) {
            return;
        }

        // Regions mixing OEM and STANDARD reject any import.
        boolean mutexRegion = !regionMap.isEmpty() && regionMap.values().stream().anyMatch(p -> p == EnvRegion.OEM)
                && regionMap.values().stream().anyMatch(p -> p == EnvRegion.STANDARD);
        if (mutexRegion) {
            throw new Exception(ResManager.loadKDString("导入的许可类型与环境不匹配，不允许导入", "LicenseService_26", "bos-mc-core"));
        }
        boolean oemRegion = !regionMap.isEmpty() && regionMap.values().stream().allMatch(p -> p == EnvRegion.OEM);
        // The import counts as OEM when any file reports market license type "1". With at least
        // one region, this must equal whether every region is OEM, e.g. regions {OEM, OEM} with no
        // type "1" file fails.
        boolean importOem = newLic.stream().anyMatch(p -> "1".equals(p.getMarketLicType()));

        if (regionMap.size() > 0 && oemRegion != importOem) {
            throw new Exception(ResManager.loadKDString("导入的许可类型与环境不匹配，不允许导入", "LicenseService_26", "bos-mc-core"));
        }

        // Existing licenses count as OEM when any product number starts with "ISVOEM" or "DEVOEM"
        // in any letter case, and, if any exist, that must match the import type.
        boolean currOem = mcLicense4Cosmic.stream().anyMatch(p -> {
            String productNo = p.getString("productno");
            return productNo.toUpperCase().startsWith("ISVOEM") || productNo.toUpperCase().startsWith("DEVOEM");
        });

        if (!mcLicense4Cosmic.isEmpty() && (currOem != importOem)) {
            throw new Exception(ResManager.loadKDString("现有系统中许可不能与其他类型许可共存，请先清空系统中许可，再导入", "LicenseService_25", "bos-mc-core"));
        }

    }

    /**
     * 获取待导入表
     *
     * @return 待导入表 (PRODUCT_TAG_XXX -> License 或现有许可 DynamicObject）
     */
    public static Map<String, Object> getSandTable(List<License> licenseFiles, DynamicObjectCollection mcLicenses) {
        // Starts from the existing records keyed by product tag; two records with the same tag
        // leave only the later one, and the industries of all records are gathered as sources.
        Map<String, Object> sandTable = new HashMap<>(mcLicenses.size());
        Set<String> sources = new HashSet<>(mcLicenses.size());
        for (DynamicObject lic : mcLicenses) {
            String tag = lic.getString("producttag");
            // 现有许可按产品标识放入
            sandTable.put(tag, lic);
            sources.add(lic.getString("industry"));
        }
        if (licenseFiles.isEmpty()) {
            return sandTable;
        }
        // Only the first child of the first file supplies the incoming source; if the gathered
        // sources then differ, the existing records are dropped and the import acts as a full
        // replacement.
        sources.add(licenseFiles.get(0).getChildren().get(0).getSource());
        if (sources.size() > 1) {
            // 如果现有License也不是同一个来源，清空现有License，等同于先清除再导入
            sandTable.clear();
        }
        // 是否导入星瀚7.0
        boolean import70Constellation = false;
        // 是否导入星瀚7.0以下版本
        boolean import70LowerConstellation = false;
        // 是否导入苍穹7.0以下版本
        boolean import70LowerCosmic = false;
        // 若更新后集合里同时存在苍穹和星瀚的许可时，按下面的规则去掉其中一个
        for (License licenseFile : licenseFiles) {
            for (License lic : licenseFile.getChildren()) {
                // Replacing the value of a key already in the map is not a structural change, and
                // the loop breaks right after, so this put inside the entry iteration is allowed
                // by HashMap.
                for (Map.Entry<String, Object> e : sandTable.entrySet()) {
                    Object o = e.getValue();
                    if (!(o instanceof DynamicObject)) {
                        continue;
                    }
                    String currentSn = ((DynamicObject) o).getString("productno");
                    // An existing record whose product number equals the child's new serial or old
                    // serial is replaced by the child under that record's key.
                    if (ArrayUtils.contains(new String[]{lic.getId(), lic.getOldSn()}, currentSn)) {
                        // 有相同的老序列号或新序列号，直接替换
                        sandTable.put(e.getKey(), lic);
                        break;
                    }
                }
                String tag = lic.getProductTag();
                // The child is also placed under its own tag, replacing any existing record or
                // earlier entry stored there.
                sandTable.put(tag, lic);
                if (PRODUCT_VERSION_70.equals(lic.getProductVersion())) {
                    if (PRODUCT_TAG_CONSTELLATION.equals(tag)) {
                        import70Constellation = true;
                    }
                } else {
                    if (PRODUCT_TAG_CONSTELLATION.equals(tag)) {
                        import70LowerConstellation = true;
                    }
                    if (PRODUCT_TAG_COSMIC.equals(tag)) {
                        import70LowerCosmic = true;
                    }
                }
            }
        }
        // 导入了7.0版本的星瀚，保留星瀚产品，去掉苍穹
        if (import70Constellation) {
            sandTable.remove(PRODUCT_TAG_COSMIC);
        }
        // 现在存在星瀚7.0版本的许可，
        // 导入了老版本苍穹产品的许可且未导入老版本星瀚时，去掉星瀚
        if (has70Constellation(mcLicenses) && import70LowerCosmic && !import70LowerConstellation) {
            sandTable.remove(PRODUCT_TAG_CONSTELLATION);
        }
        return sandTable;
    }

    /**
     * Version matching is exact string equality, so a record with productversion "7.0.1" does not
     * count.
     */
    private static boolean has70Constellation(DynamicObjectCollection mcLicenses) {
        for (DynamicObject lic : mcLicenses) {
            if (PRODUCT_TAG_CONSTELLATION.equals(lic.getString("producttag")) &&
                    PRODUCT_VERSION_70.equals(lic.getString("productversion"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when productTag equals one of the two PRODUCT_TAGS values; null and any
     * other tag give false.
     */
    public static boolean isCosmicOrConstellation(String productTag) {
        return ArrayUtils.contains(PRODUCT_TAGS, productTag);
    }
}
