/*
 * Keeps service-forbidding entries consistent between a database table and per-tenant,
 * per-data-center configuration nodes that McDeploySender reads and writes. Each node holds a JSON
 * array of ServiceForbiddenInfo, keyed by tenant number plus data center id. Writes to a node are
 * read-modify-write: the node is loaded, entries with matching ids are dropped and, for saves, the
 * new versions are appended. Every node write except deletions is size-checked first. Reads go the
 * other way, rebuilding database rows from node contents. A remote form-function lookup supports
 * choosing what to forbid.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.StringUtil;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.FormFunctionInfo;
import kd.bos.mc.mode.ServiceForbiddenInfo;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;

/**
 * @description 禁止服务
 */
public class ForBiddenService {

    /**
     * Appended to the node key built by getKey.
     */
    public static final String FORBIDDEN_SUFFIX = ".forbiddenprop";

    private static final String SERVICE_FORBIDDEN_GET_FORM_FUNCTIONS = "api/mc/metadata/getFormFunctions.do?";

    /**
     * Byte limit for a node's JSON (1024 * 1024), checked before each save-path write.
     */
    private static final int ZK_NODE_SIZE = 1048576;

    private static final Logger LOGGER = LoggerBuilder.getLogger(ForBiddenService.class);

    /**
     * Database rows for the tenant are deleted first and then recreated from node contents across
     * all its data centers, so entries present only in the database are dropped.
     */
    public static void syncZk2Db(Tenant tenant) throws Exception {

        ForBiddenService.delTenantForBiddenInfoFromDb(tenant.getId());

        ForBiddenService.saveForBiddenInfo2Db(getServiceForbiddenInfo(tenant));
    }

    /**
     * Reads the single node for one data center. An empty or missing node yields an empty list
     * rather than null. The sender is shut down before parsing, since the parse needs no
     * connection.
     */
    public static List<ServiceForbiddenInfo> getServiceForbiddenInfo(Tenant tenant, Long dataCenterId) throws Exception {

        List<ServiceForbiddenInfo> serviceForbiddenInfos = new ArrayList<>();

        long envId = Long.parseLong(tenant.getCluster().getString("id"));

        McDeploySender sender = new McDeploySender(envId);
        String data = sender.getDataOrDefault(sender.getCommonPropPath() + getKey(tenant.getBillNo(), dataCenterId));
        sender.shutdown();

        if (StringUtils.isEmpty(data)) {
            return serviceForbiddenInfos;
        }

        return ServiceForbiddenInfo.transform(data, tenant, dataCenterId);
    }

    /**
     * Reads every data center of the tenant through one shared sender, shut down only after the
     * loop. Data centers whose node is empty are skipped, so the result may cover fewer centers
     * than exist.
     */
    public static List<ServiceForbiddenInfo> getServiceForbiddenInfo(Tenant tenant) throws Exception {

        List<ServiceForbiddenInfo> serviceForbiddenInfos = new ArrayList<>();

        long tenantId = tenant.getId();

        long envId = Long.parseLong(tenant.getCluster().getString("id"));

        McDeploySender sender = new McDeploySender(envId);

        for (DataCenter dataCenter : DataCenterService.getDataCenterListByTenantID(tenantId)) {

            String data = sender.getDataOrDefault(sender.getCommonPropPath() + getKey(tenant.getBillNo(), dataCenter.getCenterId()));

            if (StringUtils.isEmpty(data)) {
                continue;
            }

            serviceForbiddenInfos.addAll(ServiceForbiddenInfo.transform(data, tenant, dataCenter.getCenterId()));
        }

        sender.shutdown();


        return serviceForbiddenInfos;
    }

    /**
     * Batch delete by primary key, with one parameter row per id.
     */
    public static void delTenantForBiddenInfoFromDb(List<Long> ids) {

        List<Object[]> paramList = new ArrayList<>(ids.size());

        for (Long id : ids) {
            paramList.add(new Object[]{id});
        }

        DB.executeBatch(DBRoute.basedata, "DELETE FROM T_MC_SERVICE_FORBIDDEN WHERE FID = ?", paramList);
    }

    /**
     * Removes every row of the tenant, across all clusters and data centers.
     */
    public static void delTenantForBiddenInfoFromDb(long tenantId) {

        String sql = "DELETE FROM T_MC_SERVICE_FORBIDDEN WHERE FTENANTID = ?";
        Object[] params = {tenantId};

        DB.execute(DBRoute.basedata, sql, params);
    }

    /**
     * Map keys are data center ids. The first record of each group supplies cluster and tenant, so
     * all records in a group must share them. Each group opens and shuts down its own sender. The
     * node is rewritten with only the entries whose ids are not in the group, and this path skips
     * the size check.
     */
    public static void delTenantForBiddenInfoByIdFromZk(Map<Long, List<DynamicObject>> map) throws Exception {

        for (Map.Entry<Long, List<DynamicObject>> entry : map.entrySet()) {

            DynamicObject dynamicObject = entry.getValue().get(0);

            long envId = dynamicObject.getDynamicObject("cluster").getLong("id");
            String tenantNumber = dynamicObject.getDynamicObject("tenant").getString("number");
            long dataCenterId = entry.getKey();

            McDeploySender sender = new McDeploySender(envId);
            String key = getKey(tenantNumber, dataCenterId);

            String data = sender.getDataOrDefault(sender.getCommonPropPath() + key);

            // Treat a missing node as an empty array so parsing yields an empty list.
            data = StringUtils.isEmpty(data) ? "[]" : data;

            List<ServiceForbiddenInfo> serviceForbiddenInfos = delHandler(data, entry.getValue());

            sender.setCommonPropData(key, JSON.toJSONString(serviceForbiddenInfos));

            sender.shutdown();
        }
    }


    /**
     * Null or empty input is a no-op. Saving runs in a new transaction. On any failure it is
     * marked for rollback and rethrown as KDException with code 609, after logging the cause.
     */
    public static void saveForBiddenInfo2Db(List<ServiceForbiddenInfo> serviceForbiddenInfos) {

        if (CollectionUtils.isEmpty(serviceForbiddenInfos)) {
            return;
        }

        try (TXHandle tx = TX.requiresNew()) {

            try {

                SaveServiceHelper.save(serviceForbiddenInfos.stream().map(o -> {

                    DynamicObject forBiddenInfo = BusinessDataServiceHelper.newDynamicObject("mc_service_forbidden");

                    forBiddenInfo.set("id", o.getId());
                    forBiddenInfo.set("cluster", o.getClusterId());
                    forBiddenInfo.set("tenant", o.getTenantId());
                    forBiddenInfo.set("datacenter", o.getDataCenterId());
                    forBiddenInfo.set("appname", o.getAppName());
                    forBiddenInfo.set("formname", o.getFormName());
                    forBiddenInfo.set("formid", o.getFormId());
                    forBiddenInfo.set("entrymethod", o.getEntryMethod());

                    // Type is stored as a string, and checkExists compares it the same way.
                    forBiddenInfo.set("type", String.valueOf(o.getType()));
                    forBiddenInfo.set("funname", o.getFunctionName());
                    forBiddenInfo.set("displayfunname", o.getDisplayFunName());
                    forBiddenInfo.set("funkeyparams", o.getKey());
                    forBiddenInfo.set("funmethodnameparams", o.getMethodName());
                    // Args are flattened to a comma-joined string, which is the same encoding
                    // checkExists filters on.
                    forBiddenInfo.set("funargsparams", o.getArgs().stream().collect(Collectors.joining(",")));

                    forBiddenInfo.set("starttime", o.getStartDate());
                    forBiddenInfo.set("endtime", o.getEndDate());

                    forBiddenInfo.set("enable", o.getEnable());
                    forBiddenInfo.set("notes", o.getNotes());

                    return forBiddenInfo;

                }).toArray(DynamicObject[]::new));

            } catch (Exception e) {
                LOGGER.error(ResManager.loadKDString("同步ZK数据到DB", "ForBiddenService_0", "bos-mc-core"), e);
                tx.markRollback();

                ErrorCode errorCode = new ErrorCode(String.valueOf(609), ResManager.loadKDString("同步ZK数据到DB，请检查。", "ForBiddenService_9", "bos-mc-core"));
                throw new KDException(errorCode);
            }
        }
    }

    /**
     * Groups records by data center, since each data center has its own node. Cluster and tenant
     * are taken from each group's first record. Each node is upserted through saveHandler,
     * serialized, and checked against ZK_NODE_SIZE before writing. An oversize node raises
     * RuntimeException, and that node is left unchanged.
     */
    public static void saveForBiddenInfo2Zk(List<DynamicObject> dataEntities) throws Exception {

        Map<Long, List<DynamicObject>> map = dataEntities.stream()
                .collect(Collectors.groupingBy(p -> p.getDynamicObject("datacenter").getLong("id")));

        for (Map.Entry<Long, List<DynamicObject>> entry : map.entrySet()) {

            DynamicObject dynamicObject = entry.getValue().get(0);

            long envId = dynamicObject.getDynamicObject("cluster").getLong("id");
            String tenantNumber = dynamicObject.getDynamicObject("tenant").getString("number");
            long dataCenterId = entry.getKey();

            McDeploySender sender = new McDeploySender(envId);
            String key = getKey(tenantNumber, dataCenterId);

            String data = sender.getDataOrDefault(sender.getCommonPropPath() + key);

            data = StringUtils.isEmpty(data) ? "[]" : data;

            List<ServiceForbiddenInfo> serviceForbiddenInfos = saveHandler(data, entry.getValue());

            String json = JSON.toJSONString(serviceForbiddenInfos);

            if (!StringUtil.checkStrSize(json, ZK_NODE_SIZE)) {
                throw new RuntimeException(String.format(ResManager.loadKDString("zk节点(%s)内容大小超过1M，请检查", "ForBiddenService_1", "bos-mc-core"), sender.getCommonPropPath() + key));
            }

            sender.setCommonPropData(key, json);

            sender.shutdown();
        }
    }

    /**
     * Replaces the whole node with the given list, unlike the record-based overload, which merges
     * into existing content. The size check runs before any write.
     */
    public static void saveForBiddenInfo2Zk(List<ServiceForbiddenInfo> serviceForbiddenInfos, long clusterId, String tenantNumber, long dataCenterId) throws Exception {

        String data = JSON.toJSONString(serviceForbiddenInfos);

        McDeploySender sender = new McDeploySender(clusterId);

        String key = getKey(tenantNumber, dataCenterId);

        if (!StringUtil.checkStrSize(data, ZK_NODE_SIZE)) {
            throw new RuntimeException(String.format(ResManager.loadKDString("zk节点(%s)内容大小超过1M，请检查", "ForBiddenService_1", "bos-mc-core"), sender.getCommonPropPath() + key));
        }

        sender.setCommonPropData(key, data);

        sender.shutdown();
    }


    /**
     * Rejects the whole batch if any record is already in the requested state, for example
     * enabling ids 1 and 2 when 2 is already enabled. Otherwise it flips all of them, saves to the
     * database, then pushes to the nodes.
     */
    public static void editStateById(List<Object> ids, boolean enable) {

        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "mc_service_forbidden");

        Optional<DynamicObject> optional = map.values().stream().filter(p -> p.getBoolean("enable") == enable).findAny();

        if (optional.isPresent()) {
            ErrorCode errorCode = new ErrorCode(String.valueOf(609), String.format(ResManager.loadKDString("不允许重复%s，请检查。", "ForBiddenService_2", "bos-mc-core"), enable ? ResManager.loadKDString("启用", "ForBiddenService_3", "bos-mc-core") : ResManager.loadKDString("禁用", "ForBiddenService_4", "bos-mc-core")));
            throw new KDException(errorCode);
        }

        // The peek side effect runs because collect consumes the stream.
        List<DynamicObject> list = map.values().stream().peek(p -> p.set("enable", enable)).collect(Collectors.toList());

        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));

        // By this point the database save has already run. A node failure is logged and rethrown
        // as KDException 609 without undoing that save.
        try {
            saveForBiddenInfo2Zk(list);
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("编辑服务降级状态异常", "ForBiddenService_6", "bos-mc-core"), e);
            ErrorCode errorCode = new ErrorCode(String.valueOf(609), ResManager.loadKDString("编辑服务降级状态异常，请检查", "ForBiddenService_5", "bos-mc-core"));
            throw new KDException(errorCode);
        }
    }

    /**
     * Matches on data center, form, type and the three function parameters, each encoded as
     * saveForBiddenInfo2Db stores them. The id is not part of the match.
     */
    public static boolean checkExists(ServiceForbiddenInfo serviceForbiddenInfo) {

        return QueryServiceHelper.exists("mc_service_forbidden"
                , new QFilter[]{new QFilter("datacenter.id", "=", serviceForbiddenInfo.getDataCenterId())
                        .and(new QFilter("formid", "=", serviceForbiddenInfo.getFormId()))
                        .and(new QFilter("type", "=", String.valueOf(serviceForbiddenInfo.getType())))
                        .and(new QFilter("funkeyparams", "=", serviceForbiddenInfo.getKey()))
                        .and(new QFilter("funmethodnameparams", "=", serviceForbiddenInfo.getMethodName()))
                        .and(new QFilter("funargsparams", "=", serviceForbiddenInfo.getArgs().stream().collect(Collectors.joining(","))))});
    }


    /**
     * Resolves the cluster's mservice URL and a token for the tenant and data center. An empty
     * token aborts with KDException 609 before any form request is made.
     */
    public static FormFunctionInfo getFormFunctions(String formId, Long clusterId, String tenantNumber, Long datacenterId) {

        String mserviceUrl = EnvironmentService.getMserviceUrl(clusterId);

        String accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantNumber, Long.toString(datacenterId), false);

        if (StringUtils.isEmpty(accessToken)) {
            ErrorCode errorCode = new ErrorCode(String.valueOf(609), ResManager.loadKDString("获取accesstoken异常，请检查。", "ForBiddenService_10", "bos-mc-core"));
            throw new KDException(errorCode);
        }

        return getFormFunctions(formId, mserviceUrl, accessToken, tenantNumber);
    }

    private static FormFunctionInfo getFormFunctions(String formId, String mserviceUrl, String accessToken, String tenantNumber) {

        // formId is concatenated into the query string as given.
        String params = "formId=" + formId;

        String api = mserviceUrl + SERVICE_FORBIDDEN_GET_FORM_FUNCTIONS + params;

        Map<String, String> headers = new HashMap<>();
        // The token is sent under both header spellings, together with the tenant alias.
        headers.put("accessToken", accessToken);
        headers.put("access_token", accessToken);
        headers.put("tenantAlias", tenantNumber);

        String json = "";

        try {
            LOGGER.info(String.format("urlSb = %s", api));
            json = HttpsHelper.get(api, headers);
            // Line breaks are stripped so the logged response stays on one line.
            LOGGER.info(String.format("urlResponse = %s", json.replaceAll("[\r\n]", kd.bos.util.StringUtils.getEmpty())));

            if (StringUtils.isEmpty(json)) {
                ErrorCode errorCode = new ErrorCode(String.valueOf(609), ResManager.loadKDString("获取表单功能列表返回数据为空，请检查。", "ForBiddenService_7", "bos-mc-core"));
                throw new KDException(errorCode);
            }

            FormFunctionInfo result = JSON.parseObject(json, FormFunctionInfo.class);

            // Parsing may return null for some inputs, and that case is reported with the raw
            // response.
            if (Objects.isNull(result)) {
                ErrorCode errorCode = new ErrorCode(String.valueOf(609), String.format(ResManager.loadKDString("获取表单功能列表，返回数据转换JSON格式异常：%s，请检查。", "ForBiddenService_8", "bos-mc-core"), json));
                throw new KDException(errorCode);
            }

            return result;

        } catch (Exception e) {

            // KDExceptions raised above are rethrown unchanged so their specific messages survive.
            // Any other failure becomes a KDException whose message is the raw response, which is
            // empty if the request itself threw.
            if (e instanceof KDException) {
                throw (KDException) e;
            }

            ErrorCode errorCode = new ErrorCode(String.valueOf(609), json);
            throw new KDException(errorCode);
        }
    }

    /**
     * Upsert by id. Matching entries are removed, then all given records are appended, so updated
     * entries move to the end. For example, node [A(1), B(2)] saved with B'(2) and C(3) becomes
     * [A, B', C].
     */
    private static List<ServiceForbiddenInfo> saveHandler(String content, List<DynamicObject> dynamicObjects) {

        List<ServiceForbiddenInfo> serviceForbiddenInfos = delHandler(content, dynamicObjects);

        for (DynamicObject o : dynamicObjects) {
            serviceForbiddenInfos.add(ServiceForbiddenInfo.transform(o));
        }

        return serviceForbiddenInfos;
    }

    /**
     * Parses the node array and removes every entry whose id equals any given record's id. Entries
     * without a match keep their order.
     */
    private static List<ServiceForbiddenInfo> delHandler(String content, List<DynamicObject> dynamicObjects) {
        List<ServiceForbiddenInfo> serviceForbiddenInfos = StringUtils.isEmpty(content) ? new ArrayList<>() : JSON.parseArray(content, ServiceForbiddenInfo.class);

        for (DynamicObject o : dynamicObjects) {
            serviceForbiddenInfos.removeIf(p -> p.getId() == o.getLong("id"));
        }

        return serviceForbiddenInfos;
    }

    /**
     * Tenant number and data center id are joined with no separator. For example, "t1" and 100
     * give "t1100.forbiddenprop".
     */
    private static String getKey(String tenantNumber, Long dataCenterId) {
        return tenantNumber + dataCenterId + FORBIDDEN_SUFFIX;
    }

}
