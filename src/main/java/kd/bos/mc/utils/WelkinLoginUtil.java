/*
 * Turns management-console records into the JSON payloads a login service consumes: the
 * environment list, the tenants of a cluster, and the data centers of a tenant. A green cluster's
 * tenant list is read under its blue partner's id. Each data center is expanded through the fetch
 * helpers into Yzj fields, archive keys, ES log and ES cluster settings, and one entry per route
 * key for every database instance. Database connections and routes come from DeployCacheManager's
 * cached arrays, and the only state the class holds is its logger. A failure while building
 * database instances is rethrown as a KDException with error code 626 that names the data center.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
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
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.MCAddress;
import kd.bos.mc.MCDBAddress;
import kd.bos.mc.MCDBType;
import kd.bos.mc.MCProperties;
import kd.bos.mc.cache.DeployCacheManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.entity.DBInstanceEntity;
import kd.bos.mc.entity.DatacenterEntity;
import kd.bos.mc.mode.Yzj;
import kd.bos.mc.service.ArchiveKeyService;
import kd.bos.mc.service.DbSourceService;
import kd.bos.mc.service.LicenseService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;

/**
 * Stateless holder of static methods; nothing is cached between calls.
 */
public class WelkinLoginUtil {

    private static final Logger LOGGER = LoggerBuilder.getLogger(WelkinLoginUtil.class);

    /**
     * Resolves the environment by its number. A non-green cluster lists its own tenants. A green
     * cluster lists the tenants stored under the blue cluster id that BGUtils maps it to.
     */
    public static JSONArray getTenantList(String clusterName) {
        DynamicObject env = QueryServiceHelper.queryOne("mc_environment_entity",
                "id,isgreencluster", new QFilter[]{new QFilter("number", "=", clusterName)});
        long envId = env.getLong("id");
        JSONArray data;
        if (!env.getBoolean("isgreencluster")) {
            data = getTenantList(envId);

        } else {
            long blueClusterId = BGUtils.getBlueClusterId(envId);
            // A zero blue id means no mapping exists, so the caller receives null rather than an
            // empty array.
            if (blueClusterId != 0) {
                data = getTenantList(blueClusterId);
            } else {
                data = null;
            }
        }
        return data;
    }

    public static JSONArray getAllDataCenter(String tenantNumber, String clusterName) {
        return getAllDataCenter(tenantNumber, clusterName, false);
    }

    /**
     * Loads data centers by tenant id and converts each one with fetchDataCenterInfo. An exception
     * from any single data center aborts the whole list.
     */
    public static JSONArray getAllDataCenter(String tenantNumber, String clusterName, boolean includeDisabledDc) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("tenantid", "=", TenantService.getTenantIdByNumber(tenantNumber)));
        if (!includeDisabledDc) {
            // The enable flag is matched both as the string "1" and as Boolean true, so either
            // stored form counts as enabled.
            filters.add(new QFilter("enable", "=", "1").or(new QFilter("enable", "=", Boolean.TRUE)));
        }
        DynamicObject[] dcs = BusinessDataServiceHelper.load("mc_datacenter_entity",
                EntityUtils.getAllFieldStr(DatacenterEntity.class), filters.toArray(new QFilter[0]));

        JSONArray rs = new JSONArray();
        for (DynamicObject dataCenter : dcs) {
            rs.add(fetchDataCenterInfo(dataCenter, clusterName));
        }
        return rs;
    }

    /**
     * Builds one data-center object from the row's own fields, then adds nested lookups: Yzj,
     * database instances, archive keys, ES log and ES cluster. Boolean-like fields are normalised
     * here.
     */
    public static JSONObject fetchDataCenterInfo(DynamicObject dc, String clusterName) {
        JSONObject result = new JSONObject();
        long dcId = dc.getLong("id");
        String dcNumber = dc.getString("number");
        result.put("version", dc.getString("version"));
        String isDefault = dc.getString("isdefault");
        // Only "1" or "true" give true; null, empty or any other text give false.
        result.put("isdefault", !StringUtils.isEmpty(isDefault)
                && (isDefault.equals("1") || isDefault.equals("true")) ? true : false);
        // Unlike isdefault, only "1" counts here: "true" yields false, and a null value yields
        // false through the Optional default.
        result.put("dbreadonly",
                Optional.ofNullable(dc.getString("dbreadonly")).map(u -> u.equals("1")).orElse(Boolean.FALSE));
        result.put("isdtsenable",
                Optional.ofNullable(dc.getString("isdtsenable")).map(u -> u.equals("1")).orElse(Boolean.FALSE));
        result.put("datacenternumber", dcNumber);
        result.put("datacentername", dc.getString("name"));
        result.put("datacenterid", String.valueOf(dcId));
        result.put("usersourcetype", fetchLoginType(dc.getString("logintype")));
        result.put("ssoplugin", dc.getString("ssoplugin"));
        // The same configured secret is sent for every data center; it is not read from the row.
        result.put("secret", MCProperties.get("login.secret"));
        result.put("dcDomain", dc.getString("dcdomain"));
        // 登录参数islmbcsencode固定为false
        result.put("islmbcsencode", "false");
        // A fixed string that is the same for every data center.
        result.put("expiration", "30");
        //数据中心有效性支持停用
        result.put("isenable", dc.getBoolean("enable"));
        // 云之家信息
        Yzj yzj = fetchYzjInfo(dcId);
        result.put("eid", yzj.getEid());
        result.put("keyfile", yzj.getKeyfile());
        result.put("yzjorgno", yzj.getYzjorgno());
        result.put("yzjurl", yzj.getYzjurl());
        result.put("yzjweb", yzj.getYzjweb());
        // Errors from fetchDbInstanceInfo (no instances, blank instance name, missing data source,
        // bad params JSON) are wrapped with code 626 and the data center number, so the caller
        // sees which data center failed.
        try {
            result.put("instancelist", fetchDbInstanceInfo(dcId, clusterName));
        } catch (Exception e) {
            throw new KDException(new ErrorCode(String.valueOf(626),
                    String.format(ResManager.loadKDString("数据中心[%1$s]获取分库异常：%2$s", "WelkinLoginUtil_0", "bos-mc-core", new Object[0]),
                            dcNumber, e.getMessage())),
                    new Object[0]);
        }
        result.put("archiveInfo", fetchArchiveInfo(dcId));
        result.put("esloginfo", fetchESLogInfo(dc.getString("eslogids")));
        result.put("esCluster", fetchESClusterInfo(dc.getString("escluster")));
        result.put("isEslogEnable", dc.getBoolean("iseslogenable"));
        // The esArchiveCluster key appears only when the row has archive text; every other key is
        // always present, even when empty.
        JSONArray esLogArchiveInfo = fetchEsLogArchiveInfo(dc.getString("eslogarchiveinfo"));
        if (Objects.nonNull(esLogArchiveInfo)) {
            result.put("esArchiveCluster", esLogArchiveInfo);
        }
        return result;
    }

    /**
     * Normalises the stored login types into text shaped like a JSON array. Text already wrapped
     * in brackets is returned unchanged without validation. Otherwise the value is split on commas
     * and only numeric tokens are kept, with duplicates removed. For example, "3,1,x,1" gives the
     * set {3,1}, printed in HashSet order rather than input order. Because commons-lang3 isNumeric
     * rejects spaces, "1, 2" keeps only "1" and returns "[1]".
     */
    private static String fetchLoginType(String loginType) {
        if (StringUtils.isEmpty(loginType)) {
            return "[]";
        }
        if (loginType.startsWith("[") && loginType.endsWith("]")) {
            return loginType;
        } else {
            String[] types = loginType.split(",");
            Set<String> typeSet =
                    Arrays.stream(types).filter(org.apache.commons.lang3.StringUtils::isNumeric).collect(Collectors.toSet());
            if (typeSet.isEmpty()) {
                return "[]";
            }
            return String.format("[%s]", String.join(",", typeSet));
        }
    }

    /**
     * Returns null for empty input so that fetchDataCenterInfo can omit the key. Otherwise it
     * always returns a one-element array.
     */
    private static JSONArray fetchEsLogArchiveInfo(String esLogArchiveInfo) {
        if (StringUtils.isEmpty(esLogArchiveInfo)) {
            return null;
        }
        JSONObject json;
        try {
            json = JSONObject.parseObject(esLogArchiveInfo);
        } catch (Exception ignored) {
            json = new JSONObject();
        }
        // A stored cluster id is replaced in place by the resolved cluster map. String.valueOf
        // accepts both numeric and string ids, but the value must parse as a long.
        Object esClusterId = json.get("esCluster");
        if (Objects.nonNull(esClusterId)) {
            json.put("esCluster", fetchESClusterInfo(String.valueOf(esClusterId)));
        }
        JSONArray rs = new JSONArray();
        rs.add(json);
        return rs;
    }

    /**
     * Produces one entry per route key of each archive key configured for the data center. For
     * example, an archive whose routekey has routes "r1,r2" yields two entries with the same key,
     * name and desc, and mainKey r1 and r2.
     */
    private static JSONArray fetchArchiveInfo(long dcId) {
        List<String> archiveKeys = DbSourceService.getArchiveKeys(dcId);
        JSONArray archiveInfoList = new JSONArray(archiveKeys.size());
        for (String archiveKey : archiveKeys) {
            DynamicObject archive = ArchiveKeyService.get(archiveKey, dcId);
            // Archive keys listed on a data source but without an archive record for this data
            // center are skipped silently.
            if (Objects.isNull(archive)) {
                continue;
            }
            DynamicObject dbKey = archive.getDynamicObject("routekey");
            String dbKeyNumber = dbKey.getString("number");
            long dbKeyId = dbKey.getLong("id");
            // 分库非单一dbKey
            List<String> routeKeys = ArchiveKeyService.getRouteKeys(dbKeyId);
            // 获取不到，单一dbKey
            if (routeKeys.isEmpty()) {
                routeKeys.add(dbKeyNumber);
            }
            for (String routeKey : routeKeys) {
                JSONObject archiveInfo = new JSONObject();
                archiveInfo.put("key", archive.get("number"));
                // The name field is read through the localized-value wrapper, so the text follows
                // the current locale.
                archiveInfo.put("name", ((OrmLocaleValue) archive.get("name")).getLocaleValue());
                archiveInfo.put("desc", archive.get("description"));
                archiveInfo.put("mainKey", routeKey);
                archiveInfoList.add(archiveInfo);
            }
        }
        return archiveInfoList;
    }

    /**
     * Expands a comma-separated list of ES log ids into connection maps whose keys are renamed to
     * the camelCase names the consumer expects. Each id must parse as a long; a blank or spaced
     * token throws NumberFormatException.
     */
    public static JSONArray fetchESLogInfo(String esLogIds) {
        JSONArray res = new JSONArray();
        if (StringUtils.isEmpty(esLogIds)) {
            return res;
        }
        String queryField = "number,name,host,port,username,password,schema,indextep,createstrategy";
        String[] esLogIdArr = esLogIds.split(",");
        List<Long> ids = new ArrayList<>(esLogIdArr.length);
        for (String s : esLogIdArr) {
            ids.add(Long.parseLong(s));
        }
        DynamicObjectCollection doc = QueryServiceHelper.query("mc_eslog_entity", queryField,
                new QFilter[]{new QFilter("id", "in", ids)});
        // Ids that match no row are dropped silently; no matches gives an empty array, the same as
        // empty input.
        if (CollectionUtils.isEmpty(doc)) {
            return res;
        }
        for (DynamicObject obj : doc) {
            Map<String, String> tmp = new HashMap<>();
            tmp.put("host", obj.getString("host"));
            tmp.put("port", obj.getString("port"));
            tmp.put("userName", obj.getString("username"));
            tmp.put("passwd", obj.getString("password"));
            tmp.put("schema", obj.getString("schema"));
            tmp.put("indexTep", obj.getString("indextep"));
            tmp.put("createStrategy", obj.getString("createstrategy"));
            res.add(tmp);
        }
        return res;
    }

    /**
     * Resolves one ES cluster by id from the same ES log entity. Empty input or an unknown id
     * gives an empty map, never null.
     */
    public static Map<String, Object> fetchESClusterInfo(String esCluster) {
        Map<String, Object> esClusterInfo = new HashMap<>(5);
        if (StringUtils.isEmpty(esCluster)) {
            return esClusterInfo;
        }
        String queryField = "number,name,urls,username,password";
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("mc_eslog_entity", queryField,
                new QFilter[]{new QFilter("id", "=", Long.parseLong(esCluster))});
        if (Objects.isNull(dynamicObject)) {
            return esClusterInfo;
        }
        JSONArray urlList = new JSONArray();
        try {
            List<MCAddress> addresses = MCAddress.convert(dynamicObject.getString("urls"));
            for (MCAddress address : addresses) {
                Map<String, Object> urlMap = new HashMap<>(3);
                String protocol = address.getProtocol();
                // An address written without a protocol defaults to http.
                urlMap.put("schema", StringUtils.isEmpty(protocol) ? "http" : protocol);
                urlMap.put("port", address.getPort());
                urlMap.put("ip", address.getHost());
                urlList.add(urlMap);
            }
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("存在格式不正确的地址", "WelkinLoginUtil_4", "bos-mc-core", new Object[0]));
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        esClusterInfo.put("name", dynamicObject.getString("name"));
        esClusterInfo.put("number", dynamicObject.getString("number"));
        esClusterInfo.put("username", dynamicObject.getString("username"));
        esClusterInfo.put("passwd", dynamicObject.getString("password"));
        esClusterInfo.put("urls", urlList);

        return esClusterInfo;
    }

    /**
     * Builds one connection entry per route key served by each database instance of the data
     * center. It first gathers every dbKey in use across the data center and a map from dbKey to
     * its cached route keys. It then skips the sys.meta copy that belongs to the other blue/green
     * side. For each remaining instance it validates it, expands its dbKeys into route keys and
     * copies the data-source connection details into each entry.
     */
    public static JSONArray fetchDbInstanceInfo(Long dcId, String clusterName) throws Exception {
        DynamicObjectCollection instances = QueryServiceHelper.query("mc_datacenter_db_entity",
                EntityUtils.getAllFieldStr(DBInstanceEntity.class),
                new QFilter[]{new QFilter("datacenterid", "=", dcId)});
        // A data center without instances is treated as misconfigured, and the caller turns this
        // into error 626.
        if (instances.isEmpty()) {
            throw new Exception(
                    ResManager.loadKDString("分库信息为空，请检查。", "WelkinLoginUtil_1", "bos-mc-core", new Object[0]));
        }
        //记录机房下已分配的dbKey及group，需要实例使用在dbKeys去除这些dbKeys
        Set<String> dbKeys4Dc = new HashSet<>(32);
        for (DynamicObject instance : instances) {
            String[] dbIds = instance.getString("dbid").split(",");
            dbKeys4Dc.addAll(Arrays.asList(dbIds));
        }

        DynamicObject[] allRoute = DeployCacheManager.getAllRoute();
        Map<String, List<String>> allRouteMap = new HashMap<>();
        for (DynamicObject route : allRoute) {
            if (!Objects.isNull(route.get("dbkey"))) {
                String[] keys = route.getString("routekey").split(",");
                String dbKey = route.getDynamicObject("dbkey").getString("number");
                // If two cached routes share a dbkey number, the later one replaces the earlier
                // one, so only its route keys are expanded.
                allRouteMap.put(dbKey, Arrays.asList(keys));
            }
        }
        long clusterId = BGUtils.getClusterId(clusterName);
        // Decided once per call, because every sys.meta instance below is filtered against the
        // same cluster state.
        boolean isCurrentGreen = BGUtils.isCurrentGreen(clusterId);
        
        JSONArray result = new JSONArray();
        for (DynamicObject instance: instances) {

            // Only the meta instance whose bluegreen flag matches the current side is kept. When
            // green is current, an instance with bluegreen false is skipped; when blue is current,
            // one with bluegreen true is skipped.
            if (instance.getString("dbid").contains("sys.meta")) {
                boolean isMetaB = instance.getBoolean("bluegreen");
                if ((isCurrentGreen && !isMetaB) || (!isCurrentGreen && isMetaB)) {
                    continue;
                }
            }
            String name = instance.getString("dbname");
            String dbInstance = instance.getString("dbinstance");
            String dbSchema = instance.getString("dbschema");
            // An instance name is required because it becomes the instance value of every entry
            // for this instance.
            if (StringUtils.isEmpty(dbInstance)) {
                throw new Exception(String.format(
                        ResManager.loadKDString("分库[%s]实例名为空，请检查。",
                                "WelkinLoginUtil_2", "bos-mc-core", new Object[0]), name));
            }
            long dbSource = instance.getLong("dbsource");
            DynamicObject db = fetchDbConnectionInfo(dbSource);
            if (Objects.isNull(db)) {
                throw new Exception(String.format(ResManager.loadKDString("分库[%s]数据源不存在，请检查。", "WelkinLoginUtil_3", "bos-mc-core", new Object[0]), name));
            }
            Object readOnlyObj = instance.get("readonly");
            // Accepts either a Boolean or the text "true" (any case); null and any other value
            // mean not read-only. The value is emitted as "1" or "0".
            boolean readOnly = !Objects.isNull(readOnlyObj) && Boolean.parseBoolean(readOnlyObj.toString());
            Set<String> dbKeyNumSet = new HashSet<>(64);
            String[] dbKeys = instance.getString("dbid").split(",");
            // Example: this instance has dbid "a,b", another instance has "c", and routes map a to
            // [a1,c]. The resulting set is {a,a1,b}. c is left out because the other instance owns
            // it, so no route key is emitted for two instances. The set also removes duplicates.
            for (String dbKey : dbKeys) {
                dbKey = dbKey.trim();
                if (StringUtils.isEmpty(dbKey)) {
                    continue;
                }
                dbKeyNumSet.add(dbKey);
                List<String> routes = allRouteMap.get(dbKey);
                if (Objects.isNull(routes)) {
                    continue;
                }
                for (String route : routes) {
                    //在机房中的dbKey不添加(避免同名dbKey在两个实例重复添加)
                    if (dbKeys4Dc.contains(route)) {
                        continue;
                    }
                    dbKeyNumSet.add(route);
                }
            }
            String type = db.getString("dbtype");
            MCDBType mcdbType = MCDBType.getByDbName(type);
            int dbType = mcdbType.getDbType();
            // An archive database ignores route expansion. Its raw dbid text, untrimmed and
            // possibly still containing commas, becomes its single route key.
            if (instance.getBoolean("archivedb")) {
                dbKeyNumSet.clear();
                dbKeyNumSet.add(instance.getString("dbid"));
            }
            for (String routeKey : dbKeyNumSet) {
                if (StringUtils.isEmpty(routeKey)) {
                    continue;
                }
                JSONObject instanceInfo = new JSONObject();
                // Starts with the instance's own name. The Oracle and shared-Postgres branches
                // below overwrite the same key, so the later put wins.
                instanceInfo.put("dbinsatnce", dbInstance);
                if (StringUtils.isNotEmpty(dbSchema)) {
                    instanceInfo.put("dbschema", dbSchema);
                }
                // oracle 的 dbinsatnce 取数据源的 instancename
                if (MCDBType.ORACLE == mcdbType) {
                    instanceInfo.put("dbinsatnce", db.getString("instancename"));
                }
                // 数据源类型为 postgres 且 模式为 共享时，dbinsatnce 为数据源的 instancename，dbschema 为分库的 dbinstance
                if (MCDBType.POSTGRES_SHARED == mcdbType) {
                    instanceInfo.put("dbinsatnce", db.getString("instancename"));
                    instanceInfo.put("dbschema", dbInstance);
                }
                instanceInfo.put("routekey", routeKey);
                instanceInfo.put("readonly", readOnly ? "1" : "0");
                instanceInfo.put("loadfactor", instance.getInt("loadfactor"));
                instanceInfo.put("dbtype", dbType);
                instanceInfo.put("dbip", db.getString("ip"));
                instanceInfo.put("dbport", String.valueOf(db.getInt("port")));
                // True only when the database type supports clustering and the data source's
                // iscluster flag is true.
                instanceInfo.put("isCluster", mcdbType.isSupportedCluster() && Boolean.TRUE.equals(db.getBoolean("iscluster")));
                instanceInfo.put("dburl", MCDBAddress.toString(db));
                String username = db.getString("username");
                instanceInfo.put("dbuser", username);
                instanceInfo.put("dbpassword", db.getString("password"));

                // ocean base 数据中心部分配置放于连接串，使用时需要独立配置
                String paramsText = db.getString("params");
                if (StringUtils.isNotEmpty(paramsText)) {
                    // Params are parsed again for every route key, so each entry gets its own
                    // object and the removals below do not affect the others. Invalid JSON throws
                    // here and becomes error 626 in the caller.
                    JSONObject params = JSONObject.parseObject(paramsText);
                    if (MCDBType.OCEAN_BASE_ORACLE == mcdbType || MCDBType.OCEAN_BASE_MYSQL == mcdbType) {
                        // 从连接参数中单独取出 cluster 和 tenant
                        instanceInfo.put("dbuser", SqlHelper.getUsername(mcdbType, username, params));
                        // remove both returns the value and strips it from params, so cluster and
                        // tenant appear once, at the top level only.
                        instanceInfo.put("cluster", params.remove("cluster"));
                        instanceInfo.put("tenant", params.remove("tenant"));
                    }
                    instanceInfo.put("params", params);
                }
                result.add(instanceInfo);
            }
        }

        return result;
    }

    /**
     * Returns the first Yzj record for the data center. When none exists it returns a Yzj filled
     * with empty strings, so callers can read its fields without a null check.
     */
    public static Yzj fetchYzjInfo(long dcId) {
        DynamicObject yzj = QueryServiceHelper.queryOne("mc_yzjcompany_entity",
                "eid,keyfile,yzjorgno,yzjurl,yzjweb",
                new QFilter[]{new QFilter("datacenterid", "=", dcId)});
        if (Objects.isNull(yzj)) {
            return new Yzj(dcId, StringUtils.getEmpty(), StringUtils.getEmpty(),
                    StringUtils.getEmpty(), StringUtils.getEmpty(), StringUtils.getEmpty());
        }
        return new Yzj(dcId, yzj.getString("eid"), yzj.getString("keyfile"),
                yzj.getString("yzjorgno"), yzj.getString("yzjurl"), yzj.getString("yzjweb"));
    }

    /**
     * Id 0 means no data source is configured and returns null without touching the cache.
     * Otherwise it scans the cached connections linearly and returns the first id match, or null
     * when there is none.
     */
    public static DynamicObject fetchDbConnectionInfo(long sourceId) {
        if (sourceId == 0) {
            return null;
        }
        DynamicObject[] dbConnections = DeployCacheManager.getAllDbConnection();
        Optional<DynamicObject> first =
                Arrays.stream(dbConnections).filter(o -> sourceId == o.getLong("id")).findFirst();
        return first.orElse(null);
    }

    public static JSONArray getEnvironmentList() {
        return getEnvironmentList(null);
    }

    /**
     * Only enabled environments are returned. A null list means every enabled environment, while a
     * non-null list further restricts the result by number.
     */
    public static JSONArray getEnvironmentList(List<String> numbers) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", "1"));
        if (Objects.nonNull(numbers)) {
            filters.add(new QFilter("number", "in", numbers));
        }
        DynamicObject[] list = BusinessDataServiceHelper.load("mc_environment_entity",
                "ID,NUMBER,NAME,ZKURL,ZKROOTPATH,SERVICEURL,ISUSEKDCLOUD,APPSTOREMACHINE," +
                        "PATH,URL,XCONSOLEUKEY,XAPICLIENTID,XAPICLIENTSECRET,REGION,PID,CNAME,STATIC_RS_MACHINE,STATIC_RS_PATH," +
                        "redisalgo,redissession,rediscache," +
                        "entryentity.confproperty,entryentity.value",
                filters.toArray(new QFilter[]{}));
        JSONArray data = new JSONArray();
        for (DynamicObject env : list) {
            JSONObject tmp = new JSONObject();
            tmp.put("id", env.getString("id"));
            tmp.put("number", env.getString("number"));
            tmp.put("name", env.getString("name"));
            tmp.put("zkurl", env.getString("zkurl"));
            tmp.put("zkrootpath", env.getString("zkrootpath"));
            tmp.put("serviceurl", env.getString("serviceurl"));
            tmp.put("isusekdcloud", env.getBoolean("isusekdcloud"));
            // Machine details are flattened into dotted keys and are present only when the
            // reference is set; otherwise those keys are absent rather than null.
            DynamicObject appstore_machine_info = env.getDynamicObject("appstoremachine");
            if (appstore_machine_info != null) {
                tmp.put("appstoremachine.ip", appstore_machine_info.getString("ip"));
                tmp.put("appstoremachine.port", appstore_machine_info.getInt("port"));
                tmp.put("appstoremachine.loginuser", appstore_machine_info.getString("loginuser"));
                tmp.put("appstoremachine.loginpassword", appstore_machine_info.getString("loginpassword"));
            }
            tmp.put("path", env.getString("path"));
            tmp.put("url", env.getString("url"));
            tmp.put("xconsoleukey", env.getString("xconsoleukey"));
            tmp.put("xapiclientid", env.getString("xapiclientid"));
            tmp.put("xapiclientsecret", env.getString("xapiclientsecret"));
            tmp.put("region", env.getString("region"));
            tmp.put("pid", env.getString("pid"));
            tmp.put("cname", env.getString("cname"));
            DynamicObject static_rs_machine_info = env.getDynamicObject("static_rs_machine");
            if (static_rs_machine_info != null) {
                tmp.put("static_rs_machine.ip", static_rs_machine_info.getString("ip"));
                tmp.put("static_rs_machine.port", static_rs_machine_info.getInt("port"));
                tmp.put("static_rs_machine.loginuser", static_rs_machine_info.getString("loginuser"));
                tmp.put("static_rs_machine.loginpassword", static_rs_machine_info.getString("loginpassword"));
            }
            tmp.put("static_rs_path", env.getString("static_rs_path"));
            // Each Redis slot becomes null when its reference is unset.
            tmp.put("redis.algo", getRedisInfo(env.getDynamicObject("redisalgo")));
            tmp.put("redis.session", getRedisInfo(env.getDynamicObject("redissession")));
            tmp.put("redis.cache", getRedisInfo(env.getDynamicObject("rediscache")));

            DynamicObjectCollection cfs = env.getDynamicObjectCollection("entryentity");
            JSONObject conf = new JSONObject();
            // Config rows without a property are skipped. Rows whose property numbers repeat
            // overwrite one another, so the last row wins.
            for (DynamicObject cf : cfs) {
                Object confProperty = cf.get("confproperty");
                if (Objects.isNull(confProperty)) {
                    continue;
                }
                DynamicObject cmf = (DynamicObject) confProperty;
                conf.put(cmf.getString("number"), cf.get("value"));
            }
            tmp.put("configs", conf);
            data.add(tmp);
        }
        return data;
    }

    /**
     * Cluster mode sends the stored urls text as is. Any other mode, including a null mode, joins
     * ip and port, for example ip "h1" and port 6379 give "h1:6379". A null ip prints as "null".
     */
    private static JSONObject getRedisInfo(DynamicObject redis) {
        if (Objects.isNull(redis)) {
            return null;
        }
        JSONObject info = new JSONObject();
        String mode = redis.getString("mode");
        String url = "cluster".equals(mode) ? redis.getString("urls")
                : String.format("%s:%s", redis.get("ip"), redis.get("port"));
        info.put("mode", mode);
        info.put("url", url);
        return info;
    }

    /**
     * Lists tenants of one cluster id. First-open versions are loaded in a single batch query for
     * all tenant ids instead of one query per tenant.
     */
    private static JSONArray getTenantList(long clusterId) {
        DynamicObjectCollection tenants = QueryServiceHelper.query("mc_tenants",
                "id,name,billno,signature,prodinstcode,joinimprovement,createtime,ismaster",
                new QFilter[]{new QFilter("cluster", "=", clusterId)});
        List<Long> tenantIds = tenants.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        Map<Long, JSONArray> firstVersions = getFirstVersion(tenantIds);
        JSONArray data = new JSONArray(tenants.size());
        for (DynamicObject tenant : tenants) {
            JSONObject t = new JSONObject();
            long tenantId = tenant.getLong("id");
            t.put("tenantid", tenantId);
            t.put("tenantname", tenant.getString("name"));
            t.put("tenantnumber", tenant.getString("billno"));
            t.put("createtime", tenant.getDate("createtime"));
            String instanceNumber = tenant.getString("prodinstcode");
            // Falls back to product codes derived from the license signature when no instance code
            // is stored.
            if (StringUtils.isEmpty(instanceNumber)) {
                instanceNumber = LicenseService.getProductCodes(tenant.getString("signature"));
            }
            if (StringUtils.isEmpty(instanceNumber)) {
                instanceNumber = StringUtils.getEmpty();
            } else {
                // The code is Base64-encoded from the JVM default charset bytes, so non-ASCII
                // codes encode differently under different defaults. An empty result stays an
                // empty string.
                instanceNumber = Base64.getEncoder()
                        .encodeToString(instanceNumber.getBytes(Charset.defaultCharset()));
            }
            t.put("instancenumber", instanceNumber);
            // Sent as the text "true" or "false", while isMaster below stays a boolean.
            t.put("joinimprovement", String.valueOf(tenant.getBoolean("joinimprovement")));
            // Null when the tenant has no first-open record for the product.
            t.put("firstversion", firstVersions.get(tenantId));
            t.put("isMaster", tenant.getBoolean("ismaster"));
            data.add(t);
        }

        return data;
    }

    /**
     * 获取租户的首次开通版本
     */
    private static Map<Long, JSONArray> getFirstVersion(List<Long> tenantIds) {
        Map<Long, JSONArray> info = new HashMap<>(tenantIds.size());
        QFilter filter = new QFilter("tenant.id", "in", tenantIds);
        // Only records for the cosmic_bos product are read, so firstversion never lists other
        // products.
        filter.and("productnumber", "=", "cosmic_bos");
        String selectFields = "tenant.id, productnumber, productname, version, updatetime";
        DataSet data = QueryServiceHelper.queryDataSet(
                "Record",
                "mc_upgrade_first_record",
                selectFields,
                filter.toArray(),
                null);
        // try-with-resources closes the DataSet on every path, including the early empty return. A
        // null resource is allowed and simply not closed.
        try (data) {
            if (data == null || data.isEmpty()) {
                return new HashMap<>(0);
            }
            for (Row datum : data) {
                JSONObject item = new JSONObject();
                item.put("productnumber", datum.getString("productnumber"));
                item.put("version", datum.getString("version"));
                // Update time is sent as epoch milliseconds.
                item.put("updatetime", datum.getDate("updatetime").getTime());
                long tenantId = datum.getLong("tenant.id");
                // Rows are grouped by tenant: the first row creates that tenant's array and later
                // rows append to it, so a tenant with two records gets a two-element array.
                JSONArray value = info.get(tenantId);
                if (value == null) {
                    value = new JSONArray();
                }
                value.add(item);
                info.put(tenantId, value);
            }
        }
        return info;

    }

}
