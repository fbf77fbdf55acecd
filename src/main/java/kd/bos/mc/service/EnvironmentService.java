/*
 * Reads cluster records from the mc_environment_entity form and related tables, and returns them
 * to callers as Environment objects, plain values, maps or JSON. Most methods are independent
 * static lookups keyed by cluster id or number. getEnvironment builds the full model: it swaps in
 * the linked green cluster's settings when the record is flagged as a blue-green cluster, then
 * fills the product versions through addVersionData. The SQL lookups of enabled data centers match
 * tenants of the cluster itself and of any cluster whose green cluster is that id. Beyond one
 * constant default environment type, no state is kept between calls.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.ksql.util.StringUtil;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.monitor.Monitor;
import kd.bos.mc.utils.DynamicObjectUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.Windows;
import kd.bos.mc.utils.redis.RedisConnectionComposer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.ArrayUtils;

public class EnvironmentService {

    /**
     * Returned by both getEnvType overloads when the cluster is not found or has no env type
     * stored.
     */
    private static final String DEFAULT_ENV_TYPE = "test";

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private EnvironmentService() {
    }

    /**
     * Loads the full environment by primary key and returns null when no record matches, as the
     * filtered overload does.
     */
    public static Environment getEnvironment(long id) {
        return getEnvironment(new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * Shared loader. It reads one record with the columns from getEnvQueryColumns, so any field
     * read below must be listed there. Returns null if nothing matches; otherwise it returns an
     * Environment whose version maps have been filled by addVersionData.
     */
    private static Environment getEnvironment(QFilter[] qFilters) {
        Environment environment = null;
        DynamicObject env = BusinessDataServiceHelper.loadSingle("mc_environment_entity", getEnvQueryColumns(), qFilters);
        if (Objects.nonNull(env)) {

            // When bgcluster is set, number, name, service URL, app store and static resource
            // settings come from the linked green cluster. The id, version, ZooKeeper, cloud and
            // monitor fields still come from this record.
            boolean isBGCluster = env.getBoolean("bgcluster");

            String number = env.getString("number");
            String name = env.getString("name");
            String serviceUrl = env.getString("serviceurl");

            DynamicObject appStoreMachine = env.getDynamicObject("appstoremachine");
            String appStorePath = env.getString("path");
            String appStoreUrl = env.getString("url");

            DynamicObject staticRSMachine = env.getDynamicObject("static_rs_machine");
            String staticRSPath = env.getString("static_rs_path");

            if(isBGCluster){
                DynamicObject greenCluster = env.getDynamicObject("greencluster");
                // A flagged record with no linked green cluster keeps its own values.
                if(greenCluster != null) {
                    number = greenCluster.getString("number");
                    name = greenCluster.getString("name");
                    serviceUrl = greenCluster.getString("serviceurl");

                    appStoreMachine = greenCluster.getDynamicObject("appstoremachine");
                    appStorePath = greenCluster.getString("path");
                    appStoreUrl = greenCluster.getString("url");

                    staticRSMachine = greenCluster.getDynamicObject("static_rs_machine");
                    staticRSPath = greenCluster.getString("static_rs_path");
                }
            }

            // A referenced ZooKeeper record wins over the inline zkurl and zkrootpath columns,
            // which are used only when the reference is empty.
            DynamicObject zk = env.getDynamicObject("zookeeper");
            String zkUrl, zkRootPath;
            if (Objects.isNull(zk)) {
                zkUrl = env.getString("zkurl");
                zkRootPath = env.getString("zkrootpath");
            } else {
                zkUrl = zk.getString("url");
                zkRootPath = zk.getString("rootpath");
            }

            environment = new Environment(env.getLong("id"),
                    number,
                    name,
                    env.getString("version"),
                    zkUrl,
                    zkRootPath,
                    serviceUrl,
                    env.getBoolean("isusekdcloud"));
            environment.setKdcloud_xconsoleukey(env.getString("xconsoleukey"));
            environment.setKdcloud_xapiclientsecret(env.getString("xapiclientsecret"));
            environment.setKdcloud_xapiclientid(env.getString("xapiclientid"));
            environment.setKdcloud_region(env.getString("region"));
            environment.setKdcloud_cname(env.getString("cname"));
            environment.setKdcloud_pid(env.getString("pid"));
            environment.setKdcloud_address(env.getString("cloudaddress"));

            // A Machine is built only when its reference is present, but path and URL are set
            // either way, so a path can be set while the machine stays unset.
            if (Objects.nonNull(appStoreMachine)) {
                environment.setAppstore_machine(new Machine(appStoreMachine));
            }
            environment.setAppstore_machine_path(appStorePath);
            environment.setAppstore_machine_url(appStoreUrl);

            if (Objects.nonNull(staticRSMachine)) {
                environment.setStatic_rs_machine(new Machine(staticRSMachine));
            }
            // The static resource path goes through Windows.getTruePath before it is stored, while
            // the app store path above is stored as read.
            environment.setStatic_rs_machine_path(Windows.getTruePath(staticRSPath));

            // 环境版本
            if (StringUtils.isEmpty(environment.getVersion()) || "null".equals(environment.getVersion().trim())) {
                // An empty version, or the literal text "null" after trimming, becomes "1.0". For
                // example " null " is replaced and "2.0" is kept.
                environment.setVersion("1.0");
            }
            // 监控
            String monitorConfig = env.getString("entitymonitorconfig");
            // The monitor config is stored as JSON text; it is parsed and wrapped only when
            // non-empty, and setMonitor is not called otherwise.
            if (StringUtils.isNotEmpty(monitorConfig)) {
                environment.setMonitor(new Monitor(JSON.parseObject(monitorConfig)));
            }
            // Runs last because the version query is keyed on environment.getId(), which the
            // constructor above sets.
            addVersionData(environment);
        }
        return environment;
    }

    /**
     * Builds a partial Environment holding only app store and static resource settings. URL and
     * both paths are always set. For a non-nginx caller both machine references must exist or an
     * IllegalArgumentException with a localized message is thrown, and only then are the id and
     * Machine objects set.
     */
    public static Environment getEnvironmentMachine(Long clusterId, boolean isNginxServer) {
        Environment settings = new Environment();

        String properties = "appstoremachine,path,url,static_rs_machine,static_rs_path";
        // Loads by primary key with only the listed properties, so no other field of obj is
        // available here.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(clusterId, "mc_environment_entity", properties);

        settings.setAppstore_machine_url(obj.getString("url"));
        settings.setAppstore_machine_path(obj.getString("path"));
        settings.setStatic_rs_machine_path(obj.getString("static_rs_path"));

        if (!isNginxServer) {
            DynamicObject appStoreMachine = obj.getDynamicObject("appstoremachine");
            if (Objects.isNull(appStoreMachine)) {
                throw new IllegalArgumentException(ResManager.loadKDString("应用仓库机器信息为空","EnvironmentService_0",
                        "bos-mc-core",new Object[0]));
            }

            DynamicObject rsMachine = obj.getDynamicObject("static_rs_machine");
            if (Objects.isNull(rsMachine)) {
                throw new IllegalArgumentException(ResManager.loadKDString("静态资源机器信息为空","EnvironmentService_1",
                        "bos-mc-core",new Object[0]));
            }
            settings.setId(clusterId);
            settings.setAppstore_machine(new Machine(appStoreMachine));
            settings.setStatic_rs_machine(new Machine(rsMachine));
        }
        return settings;
    }

    @Deprecated
    public static String getEnvBizVersion(Long clusterId) {
        return getEnvVersion(clusterId, "cosmic_biz");
    }

    @Deprecated
    public static String getEnvVersion(Long clusterId, String number) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("mc_environment_versions", "version", new QFilter[]{
                new QFilter("envid", "=", clusterId).and(new QFilter("productnum", "=", number))
        });
        if (Objects.isNull(obj)) {
            return "";
        }
        return obj.getString("version");
    }

    public static String getEnvVersionFromDcs(Long clusterId, String number) {
        // Takes the per-data-center versions of the product and returns the highest one as ranked
        // by Tools.compareVersion, or an empty string when the map has no values.
        Map<Long, String> dcVersion = DataCenterService.getDCVersion(clusterId, number, false);
        Optional<String> max = dcVersion.values().stream().max(Tools::compareVersion);
        return max.orElseGet(kd.bos.util.StringUtils::getEmpty);
    }

    public static DynamicObject[] getDeployInfo(List<Long> envIds) {
        // Loads deploy-related fields for the given ids, including config entry rows and all
        // ZooKeeper and redis columns. The enable filter means disabled clusters are left out of
        // the result without notice.
        String selectProperties = "number ,entryentity.value ,entryentity.confproperty ,bgcluster ,greencluster ,enable" +
                ",zookeeper,redisalgo,rediscache,redissession,zkurl,zkrootpath,zkusername,zkpassword,isgreencluster";
        return BusinessDataServiceHelper.load("mc_environment_entity", selectProperties, new QFilter[]{
                new QFilter("id", "in", envIds).and(new QFilter("enable", "=", "1"))
        });
    }

    public static String getEnvType(String envNum) {
        // Looks up by cluster number. A missing record or an empty envtype yields the default
        // type.
        DynamicObject obj = QueryServiceHelper.queryOne("mc_environment_entity", "envtype", new QFilter[]{
                new QFilter("number", "=", envNum)
        });
        if (Objects.nonNull(obj) && StringUtils.isNotEmpty(obj.getString("envtype"))) {
            return obj.getString("envtype");
        }
        return DEFAULT_ENV_TYPE;
    }

    public static String getEnvType(Long envId) {
        QFilter filter = new QFilter("id", "=", envId);
        // Same rule by id, but it uses isBlank, so a whitespace-only envtype also falls back to
        // the default.
        DynamicObject data = QueryServiceHelper.queryOne("mc_environment_entity", "envtype", filter.toArray());
        String envType = DynamicObjectUtils.getString(data, "envtype");
        if (StringUtils.isBlank(envType)) {
            envType = DEFAULT_ENV_TYPE;
        }
        return envType;
    }

    public static DynamicObject getEnv4Num(String envNum) {
        // Loads by number with the same column set as getEnvironment, but returns the raw record,
        // with no green-cluster substitution and no version data.
        return BusinessDataServiceHelper.loadSingle("mc_environment_entity",
                getEnvQueryColumns(),
                new QFilter[]{new QFilter("number", "=", envNum)});
    }

    //租户编码 -> 启用的数据中心id集合
    public static Map<String, Set<Long>> getEnableDC(Long clusterId) {
        // Joins data centers to tenants and tenants to clusters. A tenant counts when it belongs
        // to this cluster or to a cluster whose green cluster is this id, which is why the id is
        // bound twice. Only enabled data centers are returned.
        String sql = "SELECT T2.FNUMBER AS TENANTNUMBER, T1.FID AS DATACENTERID FROM T_MC_DATACENTER T1 INNER JOIN T_MC_TENANTS T2 ON T2.FID = T1.FTENANTID INNER JOIN T_MC_ENVIRONMENT T3 ON T3.FID = T2.FCLUSTERID WHERE (T2.FCLUSTERID = ? or t3.FGREENCLUSTER = ?) AND T1.FENABLE = '1' ORDER BY T1.FTENANTID ";
        Map<String, Set<Long>> info = new HashMap<>(10);
        try (DataSet data = DB.queryDataSet("DC",DBRoute.base, sql, new Object[]{clusterId, clusterId})) {
            if (data == null || data.isEmpty()) {
                // An empty or missing result returns a fresh empty map instead of info.
                return new HashMap<>(0);
            }
            for (Row datum : data) {
                String tenantNumber = datum.getString("TENANTNUMBER");
                // Reuses the tenant's set if the tenant was seen before. The put below stores a
                // new set on first sight and later just replaces it with the same set. For
                // example, rows (T1,10), (T1,11), (T2,12) yield {T1=[10,11], T2=[12]}.
                Set<Long> dataCenterIds = info.get(tenantNumber);
                if (dataCenterIds == null) {
                    dataCenterIds = new HashSet<>(10);
                }

                long dataCenterId = datum.getLong("DATACENTERID");
                dataCenterIds.add(dataCenterId);

                info.put(tenantNumber, dataCenterIds);
            }
        }
        return info;
    }

    /**
     * Returns JSON with dcIds, the set of enabled data center ids as strings, and dcVersions,
     * which maps a lower-cased product number to the highest version seen across those data
     * centers. An empty result gives an empty object with neither key.
     */
    public static JSONObject getEnableDcInfo(long clusterId) {
        // The LEFT JOIN keeps data centers that have no version rows, and ISNULL turns the missing
        // product and version into a single space.
        String sql = "SELECT T1.FID AS DATACENTER, ISNULL(T4.FPRODUCTNUMBER, ' ') AS PRODUCT, " +
                " ISNULL(T4.FVERSION, ' ') AS VERSION FROM T_MC_DATACENTER T1 INNER JOIN " +
                "T_MC_TENANTS T2 ON T2.FID = T1.FTENANTID INNER JOIN T_MC_ENVIRONMENT T3 ON " +
                "T3.FID = T2.FCLUSTERID LEFT JOIN T_MC_DATACENTERVERSIONS T4 ON " +
                "T4.FDATACENTERID = T1.FID WHERE (T2.FCLUSTERID = ? or t3.FGREENCLUSTER = ?) AND T1.FENABLE = '1' ";

        Object[] params = {clusterId, clusterId};
        try (DataSet data = DB.queryDataSet("getEnableDcByEnvId", DBRoute.base, sql, params)) {
            JSONObject dcInfo = new JSONObject();
            if (data == null || data.isEmpty()) {
                return dcInfo;
            }

            Set<String> dcIds = new HashSet<>(1);
            JSONObject versions = new JSONObject();

            for (Row datum : data) {
                String dcId = datum.getString("DATACENTER");
                // Each row's data center id is recorded before the product checks, so data centers
                // without usable version data still appear in dcIds.
                dcIds.add(dcId);

                String product = datum.getString("PRODUCT");
                if (StringUtils.isEmpty(product)) {
                    continue;
                }
                String version = datum.getString("VERSION");
                if (StringUtils.isEmpty(version)) {
                    continue;
                }
                // Lower-casing merges product numbers that differ only in case into one key.
                product = product.toLowerCase();

                // The stored version is replaced only when compareVersion(stored, read) is
                // negative, meaning the stored one ranks lower; equal or lower versions are
                // ignored.
                if (versions.containsKey(product)) {
                    String ver = versions.getString(product);
                    if (Tools.compareVersion(ver, version) < 0) {
                        versions.put(product, version);
                    }
                } else {
                    versions.put(product, version);
                }
            }

            dcInfo.put("dcIds", dcIds);
            dcInfo.put("dcVersions", versions);
            return dcInfo;
        }
    }


    /**
     * 集群高级配置中 根据key获取value
     */
    public static String getClusterAdvanceCfg(long clusterId, String key) {
        // Only the first loaded record's advanceconfig rows are scanned. Each stored key is
        // trimmed before comparison but the argument is not, and the first match wins with its
        // value trimmed. Returns null when the cluster or the key is absent.
        DynamicObject[] advanceCfg = loadClusterAdvanceCfg(clusterId);
        if (ArrayUtils.isNotEmpty(advanceCfg)) {
            DynamicObjectCollection properties = advanceCfg[0].getDynamicObjectCollection("advanceconfig");
            for (DynamicObject property : properties) {
                if (key.equals(property.getString("advancekey").trim())) {
                    return property.getString("advancevalue").trim();
                }
            }
        }
        return null;
    }

    public static DynamicObject[] loadClusterAdvanceCfg(long clusterId) {
        // Loads only the advance config entry fields of the one cluster.
        String selectProperties = "advanceconfig.advancekey,advanceconfig.advancevalue";
        return BusinessDataServiceHelper.load("mc_environment_entity", selectProperties, new QFilter[]{
                new QFilter("id", "=", clusterId)
        });
    }

    private static String getEnvQueryColumns() {
        // Column list shared by getEnvironment and getEnv4Num; a field read from those records is
        // loaded only if it is listed here.
        return "id,number,name,version,zookeeper,serviceurl,xconsoleukey,xapiclientsecret,xapiclientid,region,cname," +
                "cloudaddress,pid,appstoremachine,path,url,static_rs_machine,static_rs_path,isusekdcloud,bgcluster,greencluster" +
                ",zkurl,zkrootpath,zkusername,zkpassword,redisalgo,rediscache,redissession,entitymonitorconfig";
    }

    private static void addVersionData(Environment environment) {
        // Fills the environment's cluster-version and product-version maps from
        // mc_environment_versions, keyed by product number. Rows without a product number are
        // skipped, and a later row for the same product overwrites an earlier one.
        DynamicObject[] versionData = BusinessDataServiceHelper.load("mc_environment_versions",
                "productnum,version,clusterversion",
                new QFilter[]{
                        new QFilter("envid", "=", environment.getId())
                });
        //环境版本
        if (versionData != null && versionData.length > 0) {
            for (DynamicObject d : versionData) {
                String productNum = (String) d.get("productnum");
                if (StringUtils.isEmpty(productNum)) {
                    continue;
                }
                HashMap<String, String> clusterVersions = environment.getClusterVersions();
                clusterVersions.put(productNum, (String) d.get("clusterversion"));
                HashMap<String, String> productVersions = environment.getProductVersions();
                productVersions.put(productNum, (String) d.get("version"));
            }
        }
    }

    public static String getEnvNumber(Long clusterId) {
        // Returns null, not an empty string, when the id is unknown.
        DynamicObject obj = QueryServiceHelper.queryOne("mc_environment_entity", "number", new QFilter[]{
                new QFilter("id", "=", clusterId)
        });
        if (Objects.nonNull(obj)) {
            return obj.getString("number");
        }
        return null;
    }

    public static String getEnvName(long clusterId) {
        // Returns null when the id is unknown, like getEnvNumber.
        DynamicObject obj = QueryServiceHelper.queryOne("mc_environment_entity", "name", new QFilter[]{
                new QFilter("id", "=", clusterId)
        });
        if(Objects.nonNull(obj)){
            return obj.getString("name");
        }
        return null;
    }

    public static DynamicObjectCollection getClusterConfigs(long clusterId){
        String selectProperties = "entryentity.confproperty,entryentity.value,entryentity.seq";
        // Returns the cluster's config entry rows with property, value and sequence. An unknown id
        // gives a new empty collection, so callers can iterate without a null check.
        DynamicObject envObj = BusinessDataServiceHelper.loadSingle("mc_environment_entity", selectProperties, new QFilter[]{
                new QFilter("id", "=", clusterId)
        });

        if(Objects.nonNull(envObj)){
           return envObj.getDynamicObjectCollection("entryentity");
        }
        return new DynamicObjectCollection();
    }

    public static Set<String> getEnableDcIds(Long clusterId) {
        // Flattens the per-tenant sets from getEnableDC into one set of ids as strings, dropping
        // the tenant grouping and collapsing duplicates. For example, {T1=[10,11], T2=[11]} gives
        // {"10","11"}.
        Set<Long> ids = new HashSet<>();
        Set<String> res = new HashSet<>();
        Map<String, Set<Long>> enableDC = getEnableDC(clusterId);
        enableDC.forEach((key, value) -> ids.addAll(value));

        if (!ids.isEmpty()) {
            res = ids.stream().map(String::valueOf).collect(Collectors.toSet());
        }
        return res;
    }

    public static long getEnvironmentId(String clusterNum) {
        // Unlike the other lookups, this one throws a RuntimeException with a localized message
        // when the number is unknown.
        DynamicObject obj = QueryServiceHelper.queryOne("mc_environment_entity", "id", new QFilter[]{
                new QFilter("number", "=", clusterNum)
        });
        if (Objects.isNull(obj)) {
            throw new RuntimeException(ResManager.loadKDString("集群编码%s不存在", "EnvironmentService_2",
                    "bos-mc-core", new Object[]{clusterNum}));
        }
        return obj.getLong("id");
    }

    public static String getZKUrl(long envId) {
        // Variant that returns the password decrypted.
        return getZKUrl(envId, false);
    }

    public static String getZKUrl(long envId, boolean encode) {
        // Loads only the ZooKeeper fields; an unknown id yields an empty string.
        DynamicObject object = BusinessDataServiceHelper.loadSingle("mc_environment_entity",
                "zookeeper,zkurl,zkrootpath,zkusername,zkpassword",
                new QFilter[]{new QFilter("id", "=", envId)});
        if (Objects.isNull(object)) {
            return "";
        }
        return getZKUrl(object, encode);
    }

    public static String getZKUrl(DynamicObject object, boolean encode) {
        // Builds the connection string from the referenced ZooKeeper record or, if there is none,
        // from the inline columns. Credentials are appended only when both username and password
        // are non-empty. The result is then url + root path without its trailing slash +
        // "/?user=u&password=p". For example, url zk:2181 with root /root/ gives
        // zk:2181/root/?user=u&password=p. Without credentials, only the bare url is returned and
        // the root path is not appended.
        String zkUrl, zkUsername, zkPassword, zkRootPath;

        DynamicObject zk = object.getDynamicObject("zookeeper");
        if (Objects.isNull(zk)) {
            zkUrl = object.getString("zkurl");
            zkUsername = object.getString("zkusername");
            zkPassword = object.getString("zkpassword");
            zkRootPath = object.getString("zkrootpath");
        } else {
            zkUrl = zk.getString("url");
            zkUsername = zk.getString("username");
            zkPassword = zk.getString("password");
            zkRootPath = zk.getString("rootpath");

        }
        // The root path must be non-null here. A single trailing slash is stripped so the "/"
        // added below is not doubled.
        if (zkRootPath.endsWith("/")) {
            zkRootPath = zkRootPath.substring(0, zkRootPath.length() - 1);
        }
        if (StringUtils.isNotEmpty(zkUsername) && StringUtils.isNotEmpty(zkPassword)) {
            // encode 时保留存储的加密密码，否则解密后拼接
            if (encode) {
                zkUrl = zkUrl + zkRootPath + "/" + "?user=" + zkUsername + "&password=" + zkPassword;
            } else {
                zkUrl = zkUrl + zkRootPath + "/" + "?user=" + zkUsername + "&password=" + Encrypters.decode(zkPassword);
            }
        }
        return zkUrl;
    }

    public static String getZKRootPath(long envId) {
        // Uses the same source order as getZKUrl: the referenced ZooKeeper record first, then the
        // inline column. An unknown id gives an empty string.
        DynamicObject object = BusinessDataServiceHelper.loadSingle("mc_environment_entity", "zookeeper,zkrootpath",
                new QFilter[]{new QFilter("id", "=", envId)});
        if (Objects.isNull(object)) {
            return "";
        }
        DynamicObject zk = object.getDynamicObject("zookeeper");
        if (Objects.isNull(zk)) {
            return object.getString("zkrootpath");
        }
        return zk.getString("rootpath");
    }

    public static int getInteger(long envId,String nm ,int val){
        // Reads an advance config value and parses it as an int, falling back to val when it is
        // missing or empty. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        String cfg = EnvironmentService.getClusterAdvanceCfg(envId, nm);
        if (StringUtils.isNotEmpty(cfg) ) {
            return Integer.parseInt(cfg);
        }
        return val;
    }

    public static DynamicObjectCollection getEnvBaseInfo(List<Long> clusterIds) {
        // Lightweight query of identity and blue-green fields for several clusters at once.
        return QueryServiceHelper.query("mc_environment_entity",
                "id,number,name,bgcluster,greencluster",
                new QFilter[]{new QFilter("id", "in", clusterIds)});
    }

    public static List<Long> getGreenClusterIds(List<Long> clusterIds) {
        DynamicObjectCollection query = QueryServiceHelper.query("mc_environment_entity",
                "greencluster",
                new QFilter[]{new QFilter("id", "in", clusterIds)});
        // Maps each given cluster to its linked green cluster id and drops those stored as 0. The
        // result keeps query order and can hold the same id twice if clusters share a green
        // cluster.
        return query.stream().filter(o->o.getLong("greencluster")!=0).map(o->o.getLong("greencluster")).collect(Collectors.toList());
    }

    /**
     * 获取关联的bgcluster
     */
    public static List<Long> getRelatedBGCluster(Long[] clusterIds) {
        // The or filter finds records that are in the input or whose green cluster is in the
        // input. Their ids and green cluster ids are merged into one set, so input [A], where A's
        // green cluster is G, returns A and G, and input [G] finds A the same way.
        String selectedFields = "id,greencluster";
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", "in", clusterIds).or(new QFilter("greencluster", "in", clusterIds)));
        DynamicObjectCollection query = QueryServiceHelper.query("mc_environment_entity",
                selectedFields,qFilters.toArray(new QFilter[0]));
        if (query == null || query.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        Set<Long> ids = query.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        Set<Long> greenIds = query.stream().map(o -> o.getLong("greencluster")).collect(Collectors.toSet());
        ids.addAll(greenIds);
        return new ArrayList<>(ids);
    }

    public static boolean containsTenant(long envId) {
        // True when at least one tenant references the cluster.
        return QueryServiceHelper.exists("mc_tenants", new QFilter[]{new QFilter("cluster", "=", envId)});
    }

    public static boolean enableGrayUpgrade(long envId){
        // False when the cluster is not found.
        DynamicObject object=QueryServiceHelper.queryOne("mc_environment_entity","grayupgrade",new QFilter[]{new QFilter("id","=",envId)});
        if(Objects.nonNull(object)){
            return object.getBoolean("grayupgrade");
        }
        return false;
    }

    public static DynamicObject getMonitorDbInfo(String envNum) {
        // Loads only the monitor database and instance references for the cluster number.
        String selectFields = String.join(",", "monitordb", "dbinstance");
        QFilter filter = new QFilter("number", "=", envNum);
        return BusinessDataServiceHelper.loadSingle("mc_environment_entity", selectFields, filter.toArray());
    }

    public static String getDomainContextUrl(long clusterId) {
        // Id 0 means no cluster and falls back to the system-wide setting. Otherwise the query
        // reads the cluster's conf row for one fixed config property id and returns an empty
        // string when there is none.
        if(clusterId ==0){
            return SystemParam.getDomainContextUrl();
        }
        String sql ="select t1.fvalue from t_mc_conf t1 inner join t_mc_commonconf t2 on t2.FID = t1.fconfproperty " +
                "where t1.fconfproperty = 612950655291622402 and t1.fid = ?";
        Object[] params ={clusterId};
        return DB.query(DBRoute.base,sql, params, rs -> {
            String domainContextUrl="";
            // Only the first row is read.
            if(rs.next()){
                domainContextUrl=rs.getString("fvalue");
            }
            return domainContextUrl;
        });
    }

    public static DynamicObject getNacos(long envId) {
        // Returns the linked nacos record with namespace set to the cluster number, or null when
        // the cluster or the link is missing. The set changes only the loaded record in memory;
        // nothing is saved here.
        DynamicObject env = BusinessDataServiceHelper.loadSingle("mc_environment_entity" , "id,number,nacos",
                new QFilter[]{new QFilter("id", "=", envId)});
        if(Objects.isNull(env)||Objects.isNull(env.get("nacos"))){
            return null;
        }
        DynamicObject data = env.getDynamicObject("nacos");
        data.set("namespace", env.get("number"));
        return data;
    }

    public static Map<String, String> getName(long envId) {
        // Returns a one-entry map from number to name, or an empty map when the cluster is not
        // found.
        String selectProps = String.join(",", "number", "name");
        DynamicObject env = BusinessDataServiceHelper.loadSingle("mc_environment_entity" , selectProps,
                new QFilter[]{ new QFilter("id", "=", envId)});
        if(env == null){
            return Collections.EMPTY_MAP;
        }
        Map<String, String> map = new HashMap<>(2);
        map.put(env.getString("number"),env.getString("name"));
        return map;
    }

    public static boolean checkKdCloudOperationsInfo(long envId) {
        // Checks the cloud assistant settings straight from the table. A missing row, or
        // fisusekdcloud equal to "0", passes. Otherwise all seven credential and location columns
        // must be non-empty.
        String sql="select fisusekdcloud, fxconsoleukey, fxapiclientid, fxapiclientsecret, fregion, fpid, fcname, fcloudaddress from t_mc_environment where fid = ?;";
        Object[] params ={envId};
        try (DataSet data = DB.queryDataSet("checkKdCloudOperationsInfo", DBRoute.base, sql, params)){
            if (data == null || data.isEmpty()){
                return true;
            }

            // Only the first row of the result is checked.
            Row row = data.next();
            String isUseKdCloud = row.getString("fisusekdcloud");
            // 未启用云助手，无需校验
            if("0".equals(isUseKdCloud)){
                return true;
            }

            String xConsoleUKey = row.getString("fxconsoleukey");
            String xApiClientId = row.getString("fxapiclientid");
            String xApiClientSecret = row.getString("fxapiclientsecret");
            String region = row.getString("fregion");
            String pId = row.getString("fpid");
            String cName = row.getString("fcname");
            String cloudAddress = row.getString("fcloudaddress");
            if(StringUtil.isEmpty(xConsoleUKey)
                    || StringUtil.isEmpty(xApiClientId)
                    || StringUtil.isEmpty(xApiClientSecret)
                    || StringUtil.isEmpty(region)
                    || StringUtil.isEmpty(pId)
                    || StringUtil.isEmpty(cName)
                    || StringUtil.isEmpty(cloudAddress)){
                return false;
            }
            return true;
        }
    }

    public static boolean checkKdCloudOperationsInfo(DynamicObject cluster) {
        // Same rule applied to an already loaded record, reading the flag as a boolean instead of
        // the "0" text. The record must have all these properties loaded.
        boolean isUseKdCloud = cluster.getBoolean("isusekdcloud");
        // 未启用云助手，无需校验
        if(!isUseKdCloud){
            return true;
        }

        String xConsoleUKey = cluster.getString("xconsoleukey");
        String xApiClientId = cluster.getString("xapiclientid");
        String xApiClientSecret = cluster.getString("xapiclientsecret");
        String region = cluster.getString("region");
        String pId = cluster.getString("pid");
        String cName = cluster.getString("cname");
        String cloudAddress = cluster.getString("cloudaddress");
        if(StringUtil.isEmpty(xConsoleUKey)
                || StringUtil.isEmpty(xApiClientId)
                || StringUtil.isEmpty(xApiClientSecret)
                || StringUtil.isEmpty(region)
                || StringUtil.isEmpty(pId)
                || StringUtil.isEmpty(cName)
                || StringUtil.isEmpty(cloudAddress)){
            return false;
        }
        return true;
    }

    public static void replaceRedisConfig(String key, DynamicObjectCollection extendsConfig, DynamicObject redisObj) {
        // Rewrites extendsConfig in place. It removes every row whose property number equals key,
        // then appends one row that points at the common config record with that number and holds
        // the redis connection built from redisObj. Each existing row needs a non-null
        // confproperty for the removeIf check.
        DynamicObject algoCommon = BusinessDataServiceHelper.loadSingle("common_conf_entity", "number",
                new QFilter[]{new QFilter("number", "=", key)});
        extendsConfig.removeIf(conf -> conf.getDynamicObject("confproperty").getString("number").equals(key));

        // Appending after the removal leaves exactly one row for key, even if several existed
        // before.
        DynamicObject confObj = extendsConfig.addNew();
        confObj.set("confproperty", algoCommon);
        String connection = RedisConnectionComposer.getConnection(redisObj, true);
        confObj.set("value", connection);
    }

    public static String getDomainUrl(long envId) {
        // Reads the domain.contextUrl conf row for the cluster. A non-blank fvalue_tag wins over
        // fvalue, and an empty string is returned when there is no row. Unlike
        // getDomainContextUrl, it matches by config number and has no id-0 fallback.
        String sql = "select t1.fvalue, t1.fvalue_tag from t_mc_conf t1 inner join t_mc_commonconf t2 on t2.fid = t1.fconfproperty where t1.fid = ? and t2.fnumber = ?";
        try (DataSet data = DB.queryDataSet("getDomainUrl", DBRoute.base, sql, new Object[]{envId, "domain.contextUrl"})) {
            if (data == null || data.isEmpty()){
                return "";
            }
            Row row = data.next();
            String domainUrl = row.getString("fvalue_tag");
            if(StringUtils.isBlank(domainUrl)){
                domainUrl = row.getString("fvalue");
            }
            return domainUrl;
        }
    }

    public static String getMserviceUrl(Long envId) {
        DynamicObject env = BusinessDataServiceHelper.loadSingle("mc_environment_entity" , "serviceurl",
                new QFilter[]{new QFilter("id", "=", envId)});
        if(Objects.isNull(env)){
            return null;
        }
        String serviceUrl = env.getString("serviceurl");
        if(StringUtils.isEmpty(serviceUrl)){
            return null;
        }

        if(serviceUrl.startsWith("http")){
            return CommonUtils.getUrlPathWithSeparator(serviceUrl);
        }
        return "http://" + serviceUrl + "/ierp/";
    }

    /**
     * 获取动态共享的排序规则，若未配置，则返回空
     * 优先取集群级别的（先取value_tag，再取value），若没有，再取全局级别的value
     */
    public static String getCustomDmSortRule(long envId) {
        // 关联的公共配置id
        DynamicObject commonConf = CommonConfService.getByNumber("mc.dm.sort.rule");
        // Without the common config record there is no config id to match and no global value to
        // fall back on.
        if (commonConf == null) {
            return "";
        }
        long confId = commonConf.getLong("id");

        // The filter reaches the cluster only through an entry row with this config property, so
        // envConf is null when the cluster has no such entry.
        QFilter filter = new QFilter("id", "=", envId);
        filter.and("entryentity.confproperty", "=", confId);

        String selectFields = String.join(",", "entryentity.value", "entryentity.value_tag");
        DynamicObject envConf = QueryServiceHelper.queryOne("mc_environment_entity", selectFields, filter.toArray());
        if (envConf != null) {
            String value = envConf.getString("entryentity.value_tag");
            if (StringUtils.isNotBlank(value)) {
                return value;
            }

            value = envConf.getString("entryentity.value");
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }

        // 全局
        String value = commonConf.getString("value");
        if (StringUtils.isNotBlank(value)) {
            return value;
        }
        return "";
    }

    public static DynamicObject[] getEnableEnvIdList(){
        // Returns records that hold only the id of every enabled cluster.
        return BusinessDataServiceHelper.load("mc_environment_entity", "id", new QFilter[]{new QFilter("enable", "=", "1")});
    }
}
