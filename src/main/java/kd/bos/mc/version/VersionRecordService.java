/*
 * Reads recorded product versions for data centers (mc_datacenter_versions) and environments
 * (mc_appstore_versions), and returns them as entity objects, query collections or maps. Every
 * method here queries or transforms data; none saves records. The map-building methods lowercase
 * product numbers, so callers must use lowercase keys for lookups. The single-record and list
 * loaders instead filter on the product number exactly as passed. initVersionDetails builds empty
 * per-category lists, and createVersionDetail merges one query row into such a list, keeping the
 * highest version per product.
 */
package kd.bos.mc.version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.env.version.VersionDetail;
import kd.bos.mc.entity.DatacenterVersionsEntity;
import kd.bos.mc.upgrade.self.SelfParamsHelper;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;

public class VersionRecordService {

    private static final Logger log = LoggerBuilder.getLogger(VersionRecordService.class);

    /**
     * Private constructor, because the class is used only through its static methods.
     */
    private VersionRecordService() {
    }

    /**
     * 筛选出新的数据中心ID，即原纪录中不存在的
     */
    public static List<Long> filterNewDatacenterIds(List<Long> datacenterIds, DynamicObject[] currVer) {
        // Works on a copy so the caller's list is not modified. Duplicates in the input survive
        // unless their id is already recorded.
        List<Long> copy = new ArrayList<>(datacenterIds);
        if (copy.size() == currVer.length) {
            new ArrayList<>(0);
        }
        // Collects the ids that already have a version row. For input [1,2,3] and records for id
        // 2, the result is [1,3].
        Set<Long> existIds = Arrays.stream(currVer)
                .map(o -> o.getLong("datacenterid"))
                .collect(Collectors.toSet());
        copy.removeIf(existIds::contains);
        return copy;
    }

    /**
     * 加载当前版本
     */
    public static DynamicObject loadCurrentVersion(long datacenterId, String productNumber) {
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("datacenterid", "=", datacenterId)
                .and(new QFilter("productnumber", "=", productNumber));
        // Loads every field declared by DatacenterVersionsEntity for the one row that matches both
        // the data center and the product number.
        return BusinessDataServiceHelper.loadSingle("mc_datacenter_versions", EntityUtils.getAllFieldStr(DatacenterVersionsEntity.class), qFilters);
    }

    public static Map<String, Map<String, String>> loadCurrentVersions(List<Long> datacenterIds, Set<String> productNumbers) {
        // 批量查询当前版本
        QFilter filter = new QFilter("datacenterid", "in", datacenterIds);
        filter.and("productnumber", "in", productNumbers);

        String selectFields = String.join(",",
                "datacenterid",
                "productnumber",
                "version");
        // The DataSet is opened in try-with-resources so it is closed on every return path,
        // including the early empty return.
        ORM orm = ORM.create();
        try (
                DataSet data = orm.queryDataSet("loadCurrentVersions", "mc_datacenter_versions", selectFields, filter.toArray())
        ) {
            if (data == null || data.isEmpty()) {
                // An empty result returns an immutable empty map, so callers must not add to it.
                return Collections.emptyMap();
            }
            // Outer keys are data center ids read as strings, unlike the Long keys used by
            // getMapCurrVersions.
            Map<String, Map<String, String>> curVersions = new HashMap<>(datacenterIds.size());
            for (Row datum : data) {
                String datacenterId = datum.getString("datacenterid");
                Map<String, String> versions = curVersions.computeIfAbsent(datacenterId,
                        k -> new HashMap<>(productNumbers.size()));
                // Product numbers are lowercased as keys. A later row whose number differs only by
                // case overwrites the earlier version.
                String productNumber = datum.getString("productnumber").toLowerCase();
                String version = datum.getString("version");
                versions.put(productNumber, version);
            }
            return curVersions;
        }
    }


    public static DynamicObject loadAppstoreCurrentVersion(long envId, String productNumber) {
        QFilter filter = new QFilter("envid", "=", envId);
        filter.and("productnumber", "=", productNumber);

        MainEntityType entityType = EntityMetadataCache.getDataEntityType("mc_appstore_versions");
        // Builds the select list from every field name in the entity metadata, so all columns of
        // mc_appstore_versions are loaded.
        String selectProperties = entityType.getFields().values().stream()
                .map(IMetadata::getName)
                .collect(Collectors.joining(","));

        return BusinessDataServiceHelper.loadSingle("mc_appstore_versions", selectProperties, filter.toArray());
    }

    public static Map<String, String> loadAppstoreCurrentVersions(long envId, Set<String> productNumbers) {
        QFilter filter = new QFilter("envid", "=", envId);
        filter.and("productnumber", "in", productNumbers);

        String selectFields = String.join(",",
                "productnumber",
                "version");
        ORM orm = ORM.create();
        try (
                DataSet data = orm.queryDataSet("loadAppstoreCurrentVersions", "mc_appstore_versions", selectFields, filter.toArray())) {
            if (data == null || data.isEmpty()) {
                return Collections.emptyMap();
            }
            // Sized from the requested product set. Rows are keyed by lowercase product number,
            // and a duplicate key keeps the last version read.
            Map<String, String> curVersions = new HashMap<>(productNumbers.size());
            for (Row obj : data) {
                String productNumber = obj.getString("productnumber").toLowerCase();
                String version = obj.getString("version");
                curVersions.put(productNumber, version);
            }
            return curVersions;
        }
    }

    /**
     * 加载当前版本
     */
    public static DynamicObject[] listLoadCurrentVersion(List<Long> datacenterIds, String prodNum) {
        QFilter[] qFilters = new QFilter[1];
        // Matches any of the given data centers, but only for the single product number as passed.
        qFilters[0] = new QFilter("datacenterid", "in", datacenterIds).and(new QFilter("productnumber", "=", prodNum));
        return BusinessDataServiceHelper.load("mc_datacenter_versions", EntityUtils.getAllFieldStr(DatacenterVersionsEntity.class), qFilters);
    }

    /**
     * 获取当前已记录的产品版本
     */
    public static DynamicObjectCollection getCurrProdVer(long dcId) {
        String selectProps = "productnumber,version,datacenterid";
        return QueryServiceHelper.query("mc_datacenter_versions", selectProps,
                new QFilter[] { new QFilter("datacenterid", "=", dcId) });
    }

    /**
     * 获取当前已记录的产品版本
     */
    public static DynamicObjectCollection getCurrProdVer(Set<Long> dcIds) {
        String selectProps = "productnumber,version,datacenterid";
        return QueryServiceHelper.query("mc_datacenter_versions", selectProps,
                new QFilter[] { new QFilter("datacenterid", "in", dcIds) });
    }


    public static DynamicObjectCollection getCurrAppVer(long envId) {
        String selectFields = "productnumber,version,envid";
        QFilter filter = new QFilter("envid", "=", envId);
        return QueryServiceHelper.query("mc_appstore_versions", selectFields, filter.toArray());
    }

    /**
     * 加载当前版本
     */
    public static Map<Long, String> listCurrentProdVersions(List<Long> datacenterIds, String prodNum) {
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("datacenterid", "in", datacenterIds).and(new QFilter("productnumber", "=", prodNum));
        DynamicObjectCollection query = QueryServiceHelper.query("mc_datacenter_versions", "datacenterid,version", qFilters);
        if (query != null && !query.isEmpty()) {
            // Collectors.toMap throws IllegalStateException if two rows share a datacenterid, so
            // at most one row per data center and product is expected.
            return query.stream().collect(Collectors.toMap(o -> o.getLong("datacenterid"), o -> o.getString("version")));
        }
        // No rows returns a new, mutable empty map.
        return new HashMap<>(0);
    }

    /**
     * 获取当前已记录的产品版本,并转换成 map结构
     */
    public static Map<String, String> getMapCurrVersions(long dcId) {
        DynamicObjectCollection col = getCurrProdVer(dcId);
        if (CollectionUtils.isEmpty(col)) {
            return new HashMap<>(0);
        }
        // toMap throws IllegalStateException when two product numbers collide after lowercasing.
        return col.stream().collect(Collectors.toMap(o -> o.getString("productnumber").toLowerCase(), o -> o.getString("version")));
    }

    /**
     * 获取当前已记录的产品版本,并转换成 map<dcId,map<prodNum,version>>
     */
    public static Map<Long, Map<String, String>> getMapCurrVersions(Set<Long> dcIds) {
        Map<Long, Map<String, String>> map = new HashMap<>(dcIds.size());
        for (Long dcId : dcIds) {
            // Every requested id gets an entry, possibly empty. Each id triggers its own query
            // through getCurrProdVer.
            Map<String, String> item = map.computeIfAbsent(dcId, k -> new HashMap<>());
            DynamicObjectCollection data = getCurrProdVer(dcId);
            if (data != null && !data.isEmpty()) {
                for (DynamicObject datum : data) {
                    // Uses put instead of toMap, so a case-colliding product number overwrites the
                    // earlier one rather than failing.
                    String productNumber = datum.getString("productnumber").toLowerCase();
                    String version = datum.getString("version");
                    item.put(productNumber, version);
                }
            }
        }
        return map;
    }

    public static Map<String, String> getCurrAppVersions(long envId) {
        DynamicObjectCollection data = getCurrAppVer(envId);
        if (CollectionUtils.isEmpty(data)) {
            return new HashMap<>(0);
        }
        // Same shape as getMapCurrVersions(long) but for an environment. Duplicate lowercase
        // product numbers throw IllegalStateException.
        return data.stream().collect(Collectors.toMap(
                x-> x.getString("productnumber").toLowerCase(),
                x-> x.getString("version")));
    }

    /**
     * 获取数据中心当前版本
     */
    public static DynamicObjectCollection getCurrentVersions(long datacenterId) {
        // Orders rows by execution time, newest first.
        String oderExpr="executetime DESC ";
        return QueryServiceHelper.query("mc_datacenter_versions", EntityUtils.getAllFieldStr(DatacenterVersionsEntity.class),
                new QFilter[]{new QFilter("datacenterid","=",datacenterId)},oderExpr);
    }

    /**
     * 获取 MC 当前自身版本
     */
    public static String getSelfDCVersion(){
        // Default used when reading the version throws. The exception is logged, and the caller
        // still receives "1.0".
        String version = "1.0";
        try {
            version = SelfParamsHelper.getInstance().getVersion();
        } catch (Exception e) {
            log.error("获取MC自身版本信息异常{}", ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return version;
    }

    /**
     * Fills only the identifying fields. Version, display name, time and format are set by
     * createVersionDetail.
     */
    private static VersionDetail setVersion(String productNumber,String productName,String region,String isv) {
        VersionDetail detail = new VersionDetail();
        detail.setProductNumber(productNumber);
        detail.setProductName(productName);
        detail.setRegion(region);
        detail.setIsv(isv);
        return detail;
    }

    /**
     * 初始化版本
     */
    public static Map<String, List<VersionDetail>> initVersionDetails() {
        // LinkedHashMap keeps the category keys in this insertion order when iterated. Every list
        // starts empty.
        Map<String, List<VersionDetail>> detail = new LinkedHashMap<>();
        detail.put("v", new ArrayList<>());
        detail.put("r", new ArrayList<>());
        detail.put("eme", new ArrayList<>());
        detail.put("cp", new ArrayList<>());
        detail.put("ptc", new ArrayList<>());
        detail.put("third", new ArrayList<>());
        detail.put("lang", new ArrayList<>());
        detail.put("other", new ArrayList<>());
        return detail;
    }

    /**
     * 转化版本详细信息
     */
    public static void createVersionDetail(Row row, List<VersionDetail> details) {
        String ver = row.getString("fversion");
        // Rows whose version compares below "6.0" through Tools.compareVersion are ignored
        // entirely.
        if (Tools.compareVersion(ver, "6.0") < 0) {
            return;
        }
        String productNumber = row.getString("fproductnumber");
        String isv = row.getString("fisv");
        String formatVer = row.getString("fformatver");
        String productName = row.getString("fproductname");
        String region = row.getString("fregion");
        String displayName = row.getString("fdisplayname");
        Date executeTime = row.getDate("fexecutetime");
        // A missing execute time becomes 0 rather than failing.
        long updateTime = executeTime == null ? 0 : executeTime.getTime();
        // Linear search for an existing entry with the same product number. The comparison is
        // case-sensitive, unlike the lowercased map keys elsewhere.
        VersionDetail detail = details.stream()
                .filter(x -> StringUtils.equals(x.getProductNumber(), productNumber))
                .findFirst()
                .orElse(null);
        if (detail == null) {
            detail = setVersion(productNumber,productName,region,isv);
            detail.setVersion(ver);
            // Falls back to the raw version when no display name is stored.
            detail.setDisplayName(StringUtils.isNotEmpty(displayName)?displayName:ver);
            detail.setLastUpdateTime(updateTime);
            detail.setFormat(formatVer);
            details.add(detail);
        } else if (Tools.compareVersion(ver, detail.getVersion()) > 0) {
            detail.setProductName(productName);
            detail.setVersion(ver);
            detail.setDisplayName(StringUtils.isNotEmpty(displayName)?displayName:ver);
            detail.setLastUpdateTime(updateTime);
            detail.setFormat(formatVer);
        }
    }
}
