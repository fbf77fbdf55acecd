/*
 * Keeps and checks rows of the "mc_upgrade_records" entity, each tying an environment ID to a
 * product number, version, display name, upgrade type and patch type. Writers either delete rows
 * by display name or upsert one row keyed on every field except display name. Validation turns a
 * product type into patch types, loads records whose product number matches a current product but
 * whose version differs, and groups their display names per environment. Any of those names
 * missing from the caller's history set is reported in an ErrorCode. A separate helper writes text
 * to a file under a per-cluster folder.
 */
package kd.bos.mc.service;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.mode.MCFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据中心/PTC/安装包产品安装回迁记录校验.
 */
public class UpgradeRecordService {

    /**
     * 删除历史安装记录.
     *
     * @param envId   环境ID
     * @param records 历史安装记录 - 产品名称
     * @param type    升级类型
     */
    public static void deleteUpgradeRecords(long envId, Set<String> records, String type) {
        // The three conditions are ANDed, so rows with the same display names under another
        // environment or upgrade type are kept.
        QFilter filter = new QFilter("envid", "=", envId);
        filter.and("displayname", "in", records);
        filter.and("upgradetype", "=", type);
        DeleteServiceHelper.delete("mc_upgrade_records", filter.toArray());
    }

    /**
     * 清除历史安装记录.
     *
     * @param records key: 环境ID value: 历史安装记录
     * @param type    升级类型
     */
    public static void deleteUpgradeRecords(Map<Long, Set<String>> records, String type) {
        // Issues one delete per environment entry; an empty map deletes nothing.
        for (Map.Entry<Long, Set<String>> entry : records.entrySet()) {
            Long envId = entry.getKey();
            Set<String> item = entry.getValue();
            deleteUpgradeRecords(envId, item, type);
        }
    }

    /**
     * 补充安装记录.
     *
     * @param envId         环境ID
     * @param productNumber 产品编码
     * @param version       版本
     * @param displayName   显示名称
     * @param type          升级类型
     * @param patchType     补丁类型
     */
    public static void addNewUpgradeRecords(long envId, String productNumber, String version, String displayName, String type, String
            patchType) {
        // The lookup key leaves out displayName, so a row for the same environment, product,
        // version, upgrade type and patch type is overwritten with the new display name instead of
        // a second row being added.
        QFilter filter = new QFilter("envid", "=", envId);
        filter.and("productnumber", "=", productNumber);
        filter.and("version", "=", version);
        filter.and("upgradetype", "=", type);
        filter.and("patchtype", "=", patchType);
        DynamicObject upgradeRecord = BusinessDataServiceHelper.loadSingle("mc_upgrade_records", filter.toArray());
        if (upgradeRecord == null) {
            upgradeRecord = BusinessDataServiceHelper.newDynamicObject("mc_upgrade_records");
        }
        // Every field is set even on a loaded row, so inserting and updating share one path and
        // one save.
        upgradeRecord.set("envid", envId);
        upgradeRecord.set("productnumber", productNumber);
        upgradeRecord.set("version", version);
        upgradeRecord.set("displayname", displayName);
        upgradeRecord.set("upgradetype", type);
        upgradeRecord.set("patchtype", patchType);
        SaveServiceHelper.save(new DynamicObject[] {upgradeRecord});
    }

    /**
     * 获取指定环境下当前回迁记录.
     *
     * @param envId       环境ID
     * @param products    产品编码和版本号
     * @param type        升级类型
     * @param productType 产品类型
     * @return key: 环境ID value: 安装记录
     */
    public static Map<Long, Set<String>> getUpgradeRecords(long envId, Map<String, String> products, String type, int productType) {
        // Wrapping the ID in a one-element list lets both overloads share the query and grouping;
        // the result holds at most this one key.
        return getUpgradeRecords(Collections.singletonList(envId), products, type, productType);
    }


    /**
     * 获取指定环境下当前回迁记录.
     *
     * @param envIds      环境ID
     * @param products    产品编码和版本号
     * @param type        升级类型
     * @param productType 产品类型
     * @return key: 环境ID value: 安装记录
     */
    public static Map<Long, Set<String>> getUpgradeRecords(List<Long> envIds, Map<String, String> products, String type, int productType) {
        // Only product types equal to the codes of PatchType 2, 5 or 7 yield patch types; any
        // other type returns an empty map without querying, which both validators treat as no
        // mismatch.
        Set<String> patchTypes = getPatchTypes(productType);
        if (patchTypes.isEmpty()) {
            return Collections.emptyMap();
        }
        DynamicObject[] upgradeRecord = getRecords(envIds, products, type, patchTypes);
        if (upgradeRecord == null || upgradeRecord.length == 0) {
            return Collections.emptyMap();
        }
        // Example: rows (1,"A"), (1,"B"), (2,"A") give {1:[A,B], 2:[A]}; environments with no rows
        // are absent rather than mapped to empty sets.
        Map<Long, Set<String>> records = new HashMap<>(envIds.size());
        for (DynamicObject item : upgradeRecord) {
            long envId = item.getLong("envid");
            Set<String> datum = records.computeIfAbsent(envId, k -> new HashSet<>());
            datum.add(item.getString("displayname"));
        }
        return records;
    }


    /**
     * 回迁产品安装校验.
     *
     * @param clusterId   环境ID
     * @param products    当前产品编码和版本号
     * @param records     历史安装记录
     * @param type        升级类型
     * @param productType 产品类型
     * @return 错误提示
     */
    public static ErrorCode upgradeRecordValidate(long clusterId, Map<String, String> products, Set<String> records, String type, int
            productType) {
        // Returns null when the environment has no conflicting records.
        Map<Long, Set<String>> upgradeRecords = getUpgradeRecords(clusterId, products, type, productType);
        return UpgradeRecordService.upgradeRecordValidate(records, upgradeRecords, clusterId);
    }

    /**
     * 回迁内容安装校验.
     *
     * @param dcIds       DC
     * @param products    当前产品编码和版本号
     * @param records     历史安装记录
     * @param productType 产品类型
     * @return 错误提示
     */
    public static ErrorCode upgradeRecordValidate(List<Long> dcIds, Map<String, String> products, Set<String> records,int productType) {
        // The upgrade type is fixed to "dc" here, so only data-center records are compared.
        Map<Long, Set<String>> upgradeRecords = getUpgradeRecords(dcIds, products, "dc", productType);
        if (upgradeRecords.isEmpty()) {
            return null;
        }
        // Example: upgrade records {10:[X,Y]} against records {X} give {10:[Y]}.
        Map<Long, Set<String>> notMatchRecords = getNotMatchRecords(upgradeRecords, records);
        if (!notMatchRecords.isEmpty()) {
            // Each data center becomes one line holding its ID and its unmatched names joined by
            // commas, and the lines are joined with "\n\r" before being placed into the message.
            String notMatchRecord = notMatchRecords.entrySet()
                    .stream()
                    .map(x -> String.format(ResManager.loadKDString("数据中心[%1$s]-> 安装记录：%2$s", "UpgradeRecordService_0", "bos-mc-upgrade"),
                            x.getKey(), String.join(",", x.getValue())))
                    .collect(Collectors.joining("\n\r"));
            String message = ResManager.loadKDString("检测到本次升级补丁回迁内容与环境不一致, 请确认后再进行升级：\n%s", "UpgradeRecordService_1", "bos-mc-upgrade",
                    notMatchRecord);
            return new ErrorCode("MC-009-001", message);
        }
        return null;
    }

    /**
     * 导出为文本文件.
     *
     * @param fileName  文件名称
     * @param content   文件内容
     * @param clusterId 环境ID
     * @return 导出的文件
     */
    public static File exportList(String fileName, String content, long clusterId) throws Exception {
        // The file lives at RECORD_VALIDATE/<clusterId>/<fileName>, resolved through MCFile, so
        // exports of different clusters never share a folder.
        String tempPath = "RECORD_VALIDATE" + File.separator + clusterId;
        File file = new MCFile(tempPath + File.separator + fileName).getFile();
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        // The old file is removed and recreated so each export starts empty; the written content
        // is trimmed of leading and trailing whitespace.
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content.trim());
            writer.flush();
        }
        return file;
    }

    /**
     * Single-cluster check; the map comes from a query limited to this cluster, so when it is
     * non-empty its only key is clusterId.
     */
    private static ErrorCode upgradeRecordValidate(Set<String> records, Map<Long, Set<String>> upgradeRecords, long clusterId) {
        if (upgradeRecords == null || upgradeRecords.isEmpty()) {
            return null;
        }
        Set<String> upgradeRecord = upgradeRecords.get(clusterId);
        // Only names recorded in the environment but absent from the caller's records count as
        // mismatches; extra caller names are ignored.
        Set<String> notMatchRecords = getNotMatchRecords(upgradeRecord, records);
        if (!notMatchRecords.isEmpty()) {
            String notMatchRecord = String.join(",", notMatchRecords);

            String message = ResManager.loadKDString("检测到本次升级补丁回迁内容与环境不一致, 请确认后再进行升级：\n%s", "UpgradeRecordService_1", "bos-mc-upgrade",
                    notMatchRecord);
            return new ErrorCode("MC-009-001", message);
        }
        return null;
    }

    private static Map<Long, Set<String>> getNotMatchRecords(Map<Long, Set<String>> upgradeRecords, Set<String> records) {
        // Same one-way difference as the set version, applied per data center; data centers whose
        // names all match get no entry, so an empty result means no conflict.
        Map<Long, Set<String>> notMatchRecords = new HashMap<>(upgradeRecords.size());
        for (Map.Entry<Long, Set<String>> entry : upgradeRecords.entrySet()) {
            Long dcId = entry.getKey();
            Set<String> dcRecords = entry.getValue();
            for (String dcRecord : dcRecords) {
                if (records.contains(dcRecord)) {
                    continue;
                }
                Set<String> item = notMatchRecords.computeIfAbsent(dcId, x -> new HashSet<>());
                item.add(dcRecord);
            }
        }
        return notMatchRecords;
    }

    /**
     * Example: upgradeRecords {A,B,C} and records {B} give {A,C}.
     */
    private static Set<String> getNotMatchRecords(Set<String> upgradeRecords, Set<String> records) {
        Set<String> notMatchRecords = new HashSet<>(upgradeRecords.size());
        for (String upgradeRecord : upgradeRecords) {
            if (records.contains(upgradeRecord)) {
                continue;
            }
            notMatchRecords.add(upgradeRecord);
        }
        return notMatchRecords;
    }

    /**
     * Codes are compared against fresh PatchType instances; types 2, 7 and 5 all yield only "ptc",
     * the branches differing just in initial capacity.
     */
    private static Set<String> getPatchTypes(int productType) {
        Set<String> patchTypes;
        if (productType == new PatchType(2).getCode() || productType == new PatchType(7).getCode()) {
            patchTypes = new HashSet<>(4);
            patchTypes.add("ptc");
        } else if (productType == new PatchType(5).getCode()) {
            patchTypes = new HashSet<>(1);
            patchTypes.add("ptc");
        } else {
            patchTypes = new HashSet<>(0);
        }
        return patchTypes;
    }

    private static DynamicObject[] getRecords(List<Long> envIds, Map<String, String> products, String type, Set<String> patchTypes) {
        // Environment, upgrade type and patch type conditions are ANDed with one OR group built
        // from the products below.
        QFilter filter = new QFilter("envid", "in", envIds);
        filter.and("upgradetype", "=", type);
        filter.and("patchtype", "in", patchTypes);
        QFilter qFilters = null;
        //产品版本过滤
        for (Map.Entry<String, String> entry : products.entrySet()) {
            QFilter qFilter = new QFilter("productnumber", "=", entry.getKey());
            qFilter.and("version", "!=", entry.getValue());
            if (qFilters == null) {
                qFilters = qFilter;
                continue;
            }
            qFilters.or(qFilter);
        }
        filter.and(qFilters);
        // Only envid and displayname are loaded, the two fields the grouping in getUpgradeRecords
        // reads.
        String selectProperties =
                String.join(",", "envid", "displayname");

        return BusinessDataServiceHelper.load("mc_upgrade_records", selectProperties, filter.toArray());
    }

}
