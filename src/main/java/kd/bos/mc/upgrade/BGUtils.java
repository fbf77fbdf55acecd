/*
 * Manages blue-green deployment of clusters and data centers by querying and saving environment,
 * tenant and data-center records. The check methods make sure each enabled data center has a
 * metadata database; the lookup methods resolve blue and green cluster IDs. A switch first opens a
 * new transaction and flips the background-task flags on both clusters. It then moves every tenant
 * of the blue cluster to its green cluster and swaps the bluegreen flags between paired metadata
 * database records. Last, it swaps the environment flags so that the old green cluster points back
 * at the old blue one.
 */
package kd.bos.mc.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class BGUtils {
    private static final Logger LOGGER = LoggerBuilder.getLogger(BGUtils.class);
    /**
     * Added to both the code and the name of a copied data center.
     */
    public final static String DC_COPY_SUFFIX = "_copy";
    /**
     * A database counts as metadata when this id is its only id in getDataBaseList; the record
     * queries match any dbid that contains it.
     */
    public final static String META_DB_ID = "sys.meta";

    /**
     * Map-key suffix for metadata databases that are not blue-green; getMetaDataBase treats any
     * suffix other than META_B_SUFFIX the same way.
     */
    public final static String META_A_SUFFIX = "a";

    /**
     * Map-key suffix for blue-green metadata databases; only this value makes getMetaDataBase set
     * blueGreen to true.
     */
    public final static String META_B_SUFFIX = "b";

    /**
     * 复制数据中心
     *
     * @param dc 数据中心
     */
    public static void copyDataCenter(DataCenter dc) {
        if (Objects.isNull(dc)) {
            return;
        }

        LOGGER.info(String.format(ResManager.loadKDString("复制数据中心...当前ID：%s", "BGUtils_6", "bos-mc-core"), dc.getCenterId()));
        // The object passed in is changed in place and then saved for its own tenant. Its id is
        // set to 0 and the suffix is added, so code DC01 becomes DC01_copy. The copy is neither
        // enabled nor default.
        dc.setCenterId(0L);
        dc.setCode(dc.getCode() + DC_COPY_SUFFIX);
        dc.setDcName(dc.getDcName() + DC_COPY_SUFFIX);
        dc.setEnable(false);
        dc.setDefault(false);

        DataCenterService.saveDataCenter(dc, dc.getTenantId());
    }

    /**
     * 获取数据中心数据库列表，剔除归档库
     */
    public static Map<String, List<DataBase>> getDataBaseList(DataCenter dc, String entityName) {
        // All three keys are present even when the list is null or empty, so callers can use get()
        // safely; e.g. entityName "db" gives the keys "db", "dba" and "dbb".
        Map<String, List<DataBase>> res = new HashMap<>();
        res.put(entityName, new ArrayList<>());
        res.put(entityName + META_A_SUFFIX, new ArrayList<>());
        res.put(entityName + META_B_SUFFIX, new ArrayList<>());

        List<DataBase> dbList = dc.getDataBaseList();
        if (Objects.isNull(dbList)) {
            return res;
        }

        for (DataBase db : dbList) {
            // Archive databases are left out of every list.
            if (db.isArchiveDb()) {
                continue;
            }

            List<String> ids = db.getIds();
            // Only a database whose ids are exactly [sys.meta] counts as metadata and goes to the
            // B or A key by its blue-green flag. One that carries sys.meta along with other ids
            // goes to the general list.
            if (ids.size() == 1 && ids.contains(META_DB_ID)) {
                boolean bg = db.isBlueGreen();
                if (bg) {
                    res.get(entityName + META_B_SUFFIX).add(db);
                } else {
                    res.get(entityName + META_A_SUFFIX).add(db);
                }

            } else {
                res.get(entityName).add(db);
            }
        }

        return res;
    }

    /**
     * 获取元数据库
     *
     * @param metaSuffix META_A_SUFFIX
     *                   META_B_SUFFIX
     * @return 元数据库配置
     */
    public static DataBase getMetaDataBase(String metaSuffix) {
        // Builds a new, unsaved metadata database description. metaSuffix must not be null, since
        // equals is called on it.
        DataBase meta = new DataBase();
        meta.setIds(Collections.singletonList(META_DB_ID));
        meta.setDbName(ResManager.loadKDString("元数据库", "BGUtils_0", "bos-mc-core"));
        meta.setReadOnly(false);
        meta.setBlueGreen(metaSuffix.equals(META_B_SUFFIX));

        // A new DataBase gets a single split equal to the id of the sys.meta key record. When no
        // such record exists getMetaSplit returns 0, and the split list stays unset.
        if (Objects.isNull(meta.getSplitList())) {
            long metaSplit = getMetaSplit();
            if (metaSplit != 0) {
                meta.setSplitList(Collections.singletonList(metaSplit));
            }
        }
        return meta;
    }

    /**
     * 获取元数据的分区号
     *
     * @return 分区
     */
    private static long getMetaSplit() {
        // Looks up the mc_dbkey_entity record numbered sys.meta and returns its id, or 0 when none
        // is found.
        DynamicObject metaDbKey = QueryServiceHelper.queryOne("mc_dbkey_entity", "id",
                new QFilter[]{new QFilter("number", "=", META_DB_ID)});
        if (Objects.isNull(metaDbKey)) {
            return 0L;
        } else {
            return metaDbKey.getLong("id");
        }
    }

    public static String checkDcBGSettings(Long clusterId) {
        // No data-center filter and no blue/green filter, so any metadata database is enough for
        // each enabled data center.
        return checkDcBGSettings(clusterId, new ArrayList<>(), "");
    }

    /**
     * 校验数据中心蓝绿设置，并返回错误信息
     *
     * @param clusterId 集群ID
     * @return 错误信息
     */
    public static String checkDcBGSettings(Long clusterId, List<Long> inDcIds, String blueGreen) {
        // An empty string means every selected enabled data center has a matching metadata
        // database. A missing one is reported in one message that names all such data centers. The
        // two early non-empty returns report a cluster with no tenants or with no enabled data
        // centers.
        StringBuilder msg = new StringBuilder();
        // 检查该集群启用的数据中心是否都已经配置了元数据库
        QFilter[] qFilters = new QFilter[]{new QFilter("cluster", "=", clusterId)};
        DynamicObjectCollection tenants = QueryServiceHelper.query("mc_tenants", "id", qFilters);
        Object[] tenantIds = tenants.stream().map(t -> t.getLong("id")).toArray();
        if (tenantIds.length == 0) {
            return ResManager.loadKDString("该集群暂无租户数据", "BGUtils_1", "bos-mc-core");
        }

        qFilters = new QFilter[]{new QFilter("tenantid", "in", tenantIds),
                new QFilter("enable", "=", "1")};

        // An empty inDcIds checks all enabled data centers of the cluster's tenants; a non-empty
        // one narrows the check to those ids.
        if (!inDcIds.isEmpty()) {
            qFilters = (QFilter[]) ArrayUtils.add(qFilters, new QFilter("id", "in", inDcIds.toArray()));
        }

        DynamicObjectCollection dcs = QueryServiceHelper.query("mc_datacenter_entity", "id,name", qFilters);
        if (dcs.isEmpty()) {
            return ResManager.loadKDString("该集群未启用数据中心", "BGUtils_2", "bos-mc-core");
        }
        Map<Long, String> idName = new HashMap<>();
        for (DynamicObject dc : dcs) {
            idName.put(dc.getLong("id"), dc.getString("name"));
        }

        Object[] dcIds = idName.keySet().toArray();
        List<QFilter> metaQFilters = new ArrayList<>();
        // Each %% in the format gives a literal percent, so the pattern is %sys.meta% and any dbid
        // containing sys.meta matches.
        metaQFilters.add(new QFilter("dbid", "like", String.format("%%%s%%", META_DB_ID)));
        metaQFilters.add(new QFilter("datacenterid", "in", dcIds));
        // "1" restricts the match to B metadata rows and "0" to A rows; an empty value accepts
        // either.
        if (StringUtils.isNotEmpty(blueGreen)) {
            metaQFilters.add(new QFilter("bluegreen", "=", blueGreen));
        }

        qFilters = metaQFilters.toArray(new QFilter[0]);
        DynamicObjectCollection metaDBs = QueryServiceHelper.query("mc_datacenter_db_entity", "datacenterid", qFilters);
        // A data center is removed once it has at least one matching metadata row, so whatever is
        // left in idName lacks one.
        for (DynamicObject metaDB : metaDBs) {
            idName.remove(metaDB.getLong("datacenterid"));
        }

        if (!idName.isEmpty()) {
            String msgAB = "";
            if (StringUtils.isNotEmpty(blueGreen)) {
                // Label for the message: "1" gives B, any other non-empty value gives A, and an
                // empty value gives no label. E.g. blueGreen "1" with data centers X and Y left
                // produces a message naming X，Y with B.
                msgAB = blueGreen.equals("1") ? "B" : "A";
            }
            msg.append(String.format(
                    ResManager.loadKDString("数据中心[%1$s]未配置%2$s元数据库;", "BGUtils_3", "bos-mc-core"),
                    String.join("，", idName.values()), msgAB));
        }

        return msg.toString();
    }

    public static String checkDcASettings(Long clusterId) {
        // "0" limits the check to non-blue-green (A) metadata databases.
        return checkDcBGSettings(clusterId, new ArrayList<>(), "0");
    }

    public static String checkDcBSettings(Long clusterId) {
        // "1" limits the check to blue-green (B) metadata databases.
        return checkDcBGSettings(clusterId, new ArrayList<>(), "1");
    }

    public static boolean isCurrentGreen(Long clusterId) {
        DynamicObject obj = QueryServiceHelper.queryOne("mc_environment_entity", "isgreencluster",
                new QFilter[]{new QFilter("id", "=", clusterId)});
        // A missing cluster record counts as not green.
        return Objects.nonNull(obj) && obj.getBoolean("isgreencluster");
    }

    /**
     * 当前集群是否为蓝绿部署
     *
     * @param clusterId 集群ID
     * @return true，蓝绿部署；false，非蓝绿部署
     */
    public static boolean isBGDeploy(long clusterId) {
        DynamicObject obj = QueryServiceHelper.queryOne("mc_environment_entity", "bgcluster",
                new QFilter[]{new QFilter("id", "=", clusterId)});
        if (obj != null) {
            return obj.getBoolean("bgcluster");
        }

        return false;
    }

    public static String checkBGSettings(Long clusterId) {
        // The environment part adds nothing at present, so the result equals the data-center
        // check.
        return checkEnvBGSettings(clusterId) + checkDcBGSettings(clusterId);
    }

    /**
     * 校验环境变量的蓝绿设置，目前无校验规则
     *
     * @param clusterId 集群ID
     * @return 错误信息
     */
    public static String checkEnvBGSettings(Long clusterId) {
        return "";
    }

    public static long getClusterId(String clusterName) {
        // An empty name and an unknown name both give 0, so 0 means not found.
        if (StringUtils.isEmpty(clusterName)) {
            return 0L;
        }

        DynamicObject res = QueryServiceHelper.queryOne("mc_environment_entity", "id",
                new QFilter[]{new QFilter("number", "=", clusterName)});
        if (Objects.isNull(res)) {
            return 0L;
        }

        return res.getLong("id");
    }

    public static long getClusterId(long tenantId) {
        // Returns the tenant's cluster field, or 0 when the tenant does not exist.
        DynamicObject tenant = QueryServiceHelper.queryOne("mc_tenants", "cluster",
                new QFilter[]{new QFilter("id", "=", tenantId)});
        if (Objects.isNull(tenant)) {
            return 0L;
        } else {
            return tenant.getLong("cluster");
        }
    }

    /**
     * 检查集群是否存在绿集群,存在则返回绿集群ID，不存在返回0
     */
    public static long isExistGreenCluster(Long clusterId) {
        // A cluster without the bgcluster flag gives 0 even if it has a green cluster set.
        DynamicObject env = QueryServiceHelper.queryOne("mc_environment_entity", "greencluster",
                new QFilter[]{new QFilter("id", "=", clusterId), new QFilter("bgcluster", "=", Boolean.TRUE)});
        if (Objects.nonNull(env)) {
            return (Long) env.get("greencluster");
        } else {
            return 0L;
        }
    }

    /**
     * 根据集群ID获取该蓝绿集群的蓝集群ID
     *
     * @param clusterId 集群ID
     * @return 蓝集群ID
     */
    public static long getBlueClusterId(Long clusterId) {
        // Delegates with returnOriginId false, so a cluster that is not blue gives 0.
        return getBlueClusterId(clusterId, false);
    }

    /**
     * 根据集群ID获取该蓝绿集群的蓝集群ID
     *
     * @param clusterId        集群ID
     * @param returnOriginId 当该集群不是蓝绿集群时，true：返回当前集群ID，false：返回 0
     * @return 蓝集群ID
     */
    public static long getBlueClusterId(long clusterId, boolean returnOriginId) {
        // The blue cluster is the environment whose greencluster field points at clusterId.
        // Passing a blue cluster's own id finds nothing and returns 0 or clusterId, depending on
        // returnOriginId.
        DynamicObject envObj = QueryServiceHelper.queryOne("mc_environment_entity", "id",
                new QFilter[]{new QFilter("greencluster", "=", clusterId)});
        if (Objects.nonNull(envObj)) {
            return envObj.getLong("id");
        }
        return returnOriginId ? clusterId : 0L;
    }

    /**
     * 创建/编辑绿集群时触发，用于在创建/编辑绿集群时自动绑定上蓝集群
     */
    public static void bgClusterBind(DynamicObject greenCluster, long originClusterId) {
        // 根据绿集群ID找出已绑定的蓝集群
        long greenClusterId = greenCluster.getLong("id");
        // Finds any environment that already refers to this green cluster.
        QFilter filter = new QFilter("greencluster", "=", greenClusterId);
        DynamicObject cluster = BusinessDataServiceHelper.loadSingleFromCache("mc_environment_entity", filter.toArray());
        // 尚未绑定蓝集群时，将原集群与绿集群绑定
        if (cluster == null) {
            // Reached only when no environment is bound yet: the origin cluster is loaded, linked
            // to the green cluster and saved. An existing binding is left untouched.
            cluster = BusinessDataServiceHelper.loadSingleFromCache(originClusterId, "mc_environment_entity");
            cluster.set("greencluster", greenCluster);
            SaveServiceHelper.save(new DynamicObject[]{cluster});
        }
    }

    /**
     * 执行数据中心蓝绿状态切换，包含切换租户所属集群及数据中心元数据库
     *
     * @param clusterId 集群ID
     */
    public static void execBGToggle(Long clusterId) throws Exception {
        // Both preconditions are checked before anything is changed: the cluster must have the
        // bgcluster flag and a non-zero green cluster. Otherwise a plain Exception with a
        // localized message is thrown.
        if (!isBGDeploy(clusterId)) {
            throw new Exception(ResManager.loadKDString("该集群未开启蓝绿集群，无法进行切换操作。", "BGUtils_4", "bos-mc-core"));
        }

        long greenClusterId = isExistGreenCluster(clusterId);
        if (greenClusterId == 0) {
            throw new Exception(ResManager.loadKDString("绿集群ID不存在，无法进行切换操作。", "BGUtils_5", "bos-mc-core"));
        }

        // 切换对应的集群ID
        QFilter[] qFilters = new QFilter[]{new QFilter("cluster", "=", clusterId)};
        // Tenants are loaded as business objects so that execBGTenantToggle can change and save
        // them.
        DynamicObject[] tenants = BusinessDataServiceHelper.load("mc_tenants", "id,cluster,name", qFilters);
        execBGTenantToggle(greenClusterId, tenants);
        // 切换元数据库
        Object[] tenantIds = Arrays.stream(tenants).map(t -> t.getLong("id")).toArray();
        qFilters = new QFilter[]{new QFilter("tenantid", "in", tenantIds)};
        // The tenant ids stay the same after the toggle. Data centers of those tenants, enabled or
        // not, are found, and then all their metadata database rows are loaded with the bluegreen
        // field for the swap.
        DynamicObjectCollection dcs = QueryServiceHelper.query("mc_datacenter_entity", "id,name", qFilters);
        Object[] dcIds = dcs.stream().map(t -> t.getLong("id")).toArray();
        qFilters = new QFilter[]{new QFilter("datacenterid", "in", dcIds),
                new QFilter("dbid", "like", String.format("%%%s%%", META_DB_ID))};
        DynamicObject[] metaDBs = BusinessDataServiceHelper.load("mc_datacenter_db_entity", "datacenterid,bluegreen", qFilters);

        execBGMetaToggle(metaDBs);
    }

    /**
     * 切换租户的集群ID
     *
     * @param greenClusterId 绿集群ID
     * @param tenants        租户对象
     */
    private static void execBGTenantToggle(Long greenClusterId, DynamicObject[] tenants) {
        // With no tenants, both the save and the log are skipped.
        if (tenants.length == 0) {
            // 该集群未绑定租户，直接跳过
            return;
        }
        List<String> tenantNames = new ArrayList<>(tenants.length);
        for (DynamicObject tenant : tenants) {
            // Every tenant is pointed at the green cluster and all are saved in one call; the
            // names are collected only for the log line.
            tenant.set("cluster", greenClusterId);
            tenantNames.add(tenant.getString("name"));
        }

        SaveServiceHelper.save(tenants);
        LOGGER.info(String.format(ResManager.loadKDString("已切换租户[%1$s]所属集群，切换后所属集群ID为[%2$s]", "BGUtils_7", "bos-mc-core"), String.join("、", tenantNames), greenClusterId));
    }

    /**
     * 切换所有数据中心的元数据库
     *
     * @param metaDBs 数据中心数据库
     */
    private static void execBGMetaToggle(DynamicObject[] metaDBs) {
        if (metaDBs.length == 0) {
            return;
        }
        // Groups metadata rows by data center id; the string set of ids is used only for logging.
        Map<Long, List<DynamicObject>> metaByDc = new HashMap<>();
        Set<String> dcIds = new HashSet<>(metaDBs.length);
        for (DynamicObject metaDB : metaDBs) {
            long dcId = metaDB.getLong("datacenterid");
            if (Objects.isNull(metaByDc.get(dcId))) {
                metaByDc.put(dcId, new ArrayList<>());
            }
            metaByDc.get(dcId).add(metaDB);
            dcIds.add(String.valueOf(dcId));
        }
        List<DynamicObject> res = new ArrayList<>();
        for (List<DynamicObject> metas : metaByDc.values()) {
            // Only data centers with exactly two metadata rows are swapped; one row or three rows
            // leave that data center untouched.
            if (metas.size() != 2) {
                // 当前数据中心未同时存在蓝绿元数据库配置，不处理
                continue;
            }
            // The two rows exchange their bluegreen values, so flags (false, true) become (true,
            // false) and the A and B databases trade roles; two equal flags stay the same.
            boolean temp = metas.get(0).getBoolean("bluegreen");
            metas.get(0).set("bluegreen", metas.get(1).get("bluegreen"));
            metas.get(1).set("bluegreen", temp);
            res.addAll(metas);
        }

        // All swapped rows are saved together. The log lists every grouped data center, including
        // the ones skipped above.
        SaveServiceHelper.save(res.toArray(new DynamicObject[0]));
        LOGGER.info(String.format(ResManager.loadKDString("已切换数据中心[%s]元数据库", "BGUtils_8", "bos-mc-core"), String.join("、", dcIds)));
    }

    /**
     * 蓝绿集群切换：关闭蓝集群后台事务、开启绿集群后台事务，
     * 再切换租户所属集群、元数据库以及两个集群的蓝绿属性，出错时回滚
     */
    public static boolean execBGClusterToggle(Long clusterId) throws Exception {
        // TX.requiresNew opens a new transaction that try-with-resources closes. Any exception
        // marks it for rollback, is logged with its stack trace and is rethrown to the caller.
        try(TXHandle tx = TX.requiresNew()){
            try{
                LOGGER.info(ResManager.loadKDString("设置参数为蓝集群后台事务为false， 绿集群后台事务为true", "BGUtils_9", "bos-mc-core"));
                // Passing false turns background tasks off on the blue cluster and on for its
                // green cluster, if one exists.
                backgroundTaskToggle(clusterId, false);
                LOGGER.info(ResManager.loadKDString("开始执行蓝绿集群切换", "BGUtils_10", "bos-mc-core"));
                // execBGToggle has to run before execEnvToggle: it finds the green cluster through
                // the bgcluster flag and the greencluster link, and execEnvToggle clears both on
                // the blue cluster.
                execBGToggle(clusterId);
                execEnvToggle(clusterId);
                LOGGER.info(ResManager.loadKDString("蓝绿集群切换成功", "BGUtils_11", "bos-mc-core"));
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
        }

        return false;
    }

    /**
     * 切换蓝绿集群的环境属性：原蓝集群标记为绿集群并解除绑定，原绿集群标记为非绿集群并绑定原蓝集群
     * @param clusterId 蓝集群ID
     */
    private static void execEnvToggle(Long clusterId) {
        String selectProperties = "isgreencluster,greencluster,bgcluster";
        // Loads the blue cluster and keeps its linked green cluster id. The blue cluster is then
        // marked as green, its bgcluster flag is cleared and its link is removed.
        DynamicObject blueObj = BusinessDataServiceHelper.loadSingle("mc_environment_entity", selectProperties,
                new QFilter[]{new QFilter("id", "=", clusterId)});
        long greenClusterId = 0L;

        if (Objects.nonNull(blueObj)){
            DynamicObject greenCluster = blueObj.getDynamicObject("greencluster");
            if (Objects.nonNull(greenCluster)){
                greenClusterId = greenCluster.getLong("id");
            }

            blueObj.set("isgreencluster", Boolean.TRUE);
            blueObj.set("bgcluster", Boolean.FALSE);
            blueObj.set("greencluster", null);
        }
         // Only when a linked green cluster is found does it become the new blue-green head
         // pointing back at the old blue record. Both records are updated together inside this
         // branch, so the blue-side changes are stored only along with the green ones.
         if (greenClusterId != 0){
            DynamicObject greenObj = BusinessDataServiceHelper.loadSingle("mc_environment_entity", selectProperties,
                    new QFilter[]{new QFilter("id", "=", greenClusterId)});

            if (Objects.nonNull(greenObj)){
                greenObj.set("isgreencluster", Boolean.FALSE);
                greenObj.set("bgcluster", Boolean.TRUE);
                greenObj.set("greencluster", blueObj);
                SaveServiceHelper.update(new DynamicObject[]{blueObj, greenObj});
            }
        }
    }

    /**
     * 获取已经被选择为绿集群的集群ID
     *
     * @return 绿集群ID集合：绿集群ID -》 蓝集群绿集群字段
     */
    public static Set<Long> getChosenGreenClusterId() {
        // Runs two queries: the ids of environments flagged isgreencluster, then the greencluster
        // values of environments that point at one of them. The result is the set of green
        // clusters already bound to a blue cluster. It is empty when either query finds nothing.
        HashSet<Long> greenIds = new HashSet<>();
        HashSet<Long> result = new HashSet<>();

        // 已有绿集群
        DynamicObjectCollection greenCol = QueryServiceHelper.query("mc_environment_entity", "id",
                new QFilter[]{new QFilter("isgreencluster", "=", Boolean.TRUE)});
        if (greenCol.isEmpty()) {
            return result;
        }

        greenCol.forEach(obj -> greenIds.add(obj.getLong("id")));
        DynamicObjectCollection chosenIds = QueryServiceHelper.query("mc_environment_entity", "greencluster",
                new QFilter[]{new QFilter("greencluster", "in", greenIds)});

        if (chosenIds.isEmpty()) {
            return result;
        }

        chosenIds.forEach(obj -> result.add(obj.getLong("greencluster")));
        return result;
    }

    /**
     * 将蓝集群的环境变量同步到绿集群
     */
    public static void syncBlueConfigs(Long blueClusterId, Long greenClusterId) {
        // Loads only the entry rows of the environment entity for both clusters.
        String selectProperties = "entryentity.confproperty,entryentity.value,entryentity.value_tag,entryentity.seq,entryentity.isdelete,entryentity.isencrypt";
        DynamicObject blueClusterInfo = BusinessDataServiceHelper.loadSingle("mc_environment_entity", selectProperties,
                new QFilter[]{new QFilter("id", "=", blueClusterId)});
        DynamicObject greenClusterInfo = BusinessDataServiceHelper.loadSingle("mc_environment_entity", selectProperties,
                new QFilter[]{new QFilter("id", "=", greenClusterId)});
        DynamicObjectCollection blueConfigs = blueClusterInfo.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection greenConfigs = greenClusterInfo.getDynamicObjectCollection("entryentity");
        // The green cluster's entries are cleared and refilled with clones of every blue entry,
        // including rows flagged isdelete, so the green list mirrors the blue list and holds
        // clones rather than the blue rows themselves.
        greenConfigs.clear();
        for(DynamicObject blueConfig : blueConfigs){
            DynamicObject newGreenConfigs = (DynamicObject)OrmUtils.clone(blueConfig, true, true);
            greenConfigs.add(newGreenConfigs);
        }
        SaveServiceHelper.save(new DynamicObject[]{greenClusterInfo});
    }

    /**
     * 获取用于更新的集群id，如果该集群属于蓝绿中的蓝集群则返回绿集群id
     * @param clusterId 集群id
     * @return 集群id
     */
    public static long getClusterId4Update(long clusterId) {

        // 0 is passed through without a query.
        if (clusterId == 0L) {
            return clusterId;
        }
        DynamicObject env = QueryServiceHelper.queryOne("mc_environment_entity", "id,bgcluster,isgreencluster,greencluster",
                new QFilter[]{new QFilter("id", "=", clusterId)});
        if (Objects.isNull(env)) {
            return clusterId;
        }
        // Returns the input unless the cluster is blue-green and not green itself; in that case
        // its greencluster id is returned. E.g. cluster 5 with bgcluster true, isgreencluster
        // false and greencluster 9 gives 9.
        if (!env.getBoolean("bgcluster")) {
            return clusterId;
        }
        if (env.getBoolean("isgreencluster")) {
            return clusterId;
        }

        return env.getLong("greencluster");
    }

    /**
     * 后台事务开关
     * @param clusterId 环境集群id
     * @param blueEnable 蓝集群是否开启 true为开启 false为关闭
     */
    private static void backgroundTaskToggle(Long clusterId, boolean blueEnable){
        // The given cluster gets blueEnable as "true" or "false", and its green cluster, if any,
        // gets the opposite value; false turns blue off and green on.
        Tools.setBackgroundTask(clusterId, String.valueOf(blueEnable));
        long greenClusterId = isExistGreenCluster(clusterId);
        if (greenClusterId != 0) {
            Tools.setBackgroundTask(greenClusterId, String.valueOf(!blueEnable));
        }
    }
}
