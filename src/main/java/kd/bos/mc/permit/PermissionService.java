/*
 * Stores and reads which clusters and tenants each user may access, and which operation codes they
 * may run, using the mc_permit and mc_permitdetail rows keyed by userid. save is the write entry
 * point: inside a new transaction it reconciles the id rows first, then the operation rows. Each
 * reconcile inserts everything when the user has no rows yet, and otherwise deletes rows absent
 * from the new input and adds only the missing ones. After each write the user's cached entries
 * are cleared, so the next read goes to the database and refills the cache through PermCacheMrg.
 */
package kd.bos.mc.permit;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.User;
import kd.bos.mc.permit.cache.PermCacheMrg;
import kd.bos.mc.permit.entity.PermitDetailEntity;
import kd.bos.mc.permit.entity.PermitEntity;
import kd.bos.mc.permit.type.PermType;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;

/**
 * 用户授权信息服务类
 */
public final class PermissionService {

    /**
     * Used only by save to record a failed save together with its audit text.
     */
    private static final Logger LOGGER = LoggerBuilder.getLogger(PermissionService.class);

    /**
     * The audit text is built before any write, so the log shows the full requested input even
     * though the helpers later shrink the passed lists. Any failure is logged and the transaction
     * is marked for rollback rather than rethrown. Callers therefore cannot tell from this method
     * whether the save succeeded. Both id lists and both op lists must be non-null and modifiable,
     * because getUpdatePerm and savePermDetail call removeAll on them.
     */
    public static void save(long userId, List<Long> clusterIds, List<Long> tenantIds, List<String> clusterOp, List<String> tenantOp) {
        try (TXHandle handle = TX.requiresNew()) {
            User user = UserUtils.getUser(userId);
            DynamicObjectCollection envList = EnvironmentService.getEnvBaseInfo(clusterIds);
            String format = String.format(
                    ResManager.loadKDString(
                            "授权用户：[用户名：%1$s，姓名：%2$s]，授权集群：%3$s，授权租户：%4$s，授权集群操作：%5$s，" +
                                    " 授权租户操作：%6$s",
                            "PermissionService_0",
                            "bos-mc-core", new Object[0]),
                    user.getName(), user.getTrueName(),
                    envList.stream().map(env -> env.getString("name")).collect(Collectors.toList()),
                    TenantService._getTenantName(tenantIds),
                    PermType.getDescFromCode(clusterOp), PermType.getDescFromCode(tenantOp));
            // The id rows are saved before the operation rows, and both run in the transaction
            // opened above, so one rollback undoes both.
            try {
                savePerm(userId, clusterIds, tenantIds);
                savePermDetail(userId, clusterOp, tenantOp);
                Tools.addLog("mc_assign_permit", ResManager.loadKDString("保存", "PermissionService_1", "bos-mc-core", new Object[0]), format);
            } catch (Exception e) {
                LOGGER.error(ResManager.loadKDString("保存用户权限异常，授权信息：{}", "PermissionService_2", "bos-mc-core", new Object[0]), format, e);
                Tools.addLog("mc_assign_permit", ResManager.loadKDString("保存", "PermissionService_1", "bos-mc-core", new Object[0]),
                        String.format(
                                ResManager.loadKDString("授权信息保存异常，异常信息：%s",
                                        "PermissionService_3",
                                        "bos-mc-core", new Object[0]),
                                ExceptionUtils.getExceptionStackTraceMessage(e))
                );
                // Marking the rollback inside the try-with-resources lets the handle's close
                // discard both writes instead of committing them.
                handle.markRollback();
            }
        }
    }

    /**
     * Builds one unsaved mc_permit row per id, all for the given entity type. An empty list yields
     * an empty result, and duplicate ids yield duplicate rows.
     */
    private static List<DynamicObject> toPermSaveObject(long userId, String entityName, List<Long> ids) {
        List<DynamicObject> res = new ArrayList<>(ids.size());
        for (Long id : ids) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("mc_permit");
            object.set("userid", userId);
            object.set("entity", entityName);
            object.set("entityid", id);
            res.add(object);
        }
        return res;
    }

    /**
     * Loads every mc_permit row of the user across both entity types, so the reconcile in
     * getUpdatePerm sees clusters and tenants together.
     */
    private static void savePerm(long userId, List<Long> clusterIds, List<Long> tenantIds) {
        DynamicObject[] load = BusinessDataServiceHelper.load("mc_permit",
                EntityUtils.getAllFieldStr(PermitEntity.class),
                new QFilter[]{
                        new QFilter("userid", "=",
                                userId)});
        List<DynamicObject> saveData = new ArrayList<>();
        // A user with no rows is a first grant, so every requested id is inserted without any
        // diff.
        if (ArrayUtils.isEmpty(load)) {
            saveData.addAll(toPermSaveObject(userId, "mc_environment_entity", clusterIds));
            saveData.addAll(toPermSaveObject(userId, "mc_tenants", tenantIds));
        } else {
            List<DynamicObject> updatePerm = getUpdatePerm(userId, load, clusterIds, tenantIds);
            saveData.addAll(updatePerm);
        }

        if (!saveData.isEmpty()) {
            SaveServiceHelper.save(saveData.toArray(new DynamicObject[0]));
        }
        // The cache is cleared even when nothing was saved, because getUpdatePerm may already have
        // deleted rows.
        PermCacheMrg.clearPerm(userId);
    }

    /**
     * Produces the rows still to insert and deletes stale rows as a side effect. A stored row
     * survives only if its entityid appears in either requested list. Example: stored cluster rows
     * 1 and 2, clusterIds [2,3] and tenantIds []. Row 1 is deleted, cIds becomes [1,2], clusterIds
     * shrinks to [3], and a single new cluster row for 3 is returned.
     */
    private static List<DynamicObject> getUpdatePerm(long userId, DynamicObject[] originData, List<Long> clusterIds, List<Long> tenantIds) {
        List<Long> cIds = new ArrayList<>();
        List<Long> tIds = new ArrayList<>();

        List<Long> deleteIds = Arrays.stream(originData)
                .filter(o -> !clusterIds.contains(o.getLong("entityid")))
                .filter(o -> !tenantIds.contains(o.getLong("entityid")))
                .map(o -> o.getLong("id"))
                .collect(Collectors.toList());

        // The delete runs only when there are stale ids, so no query with an empty id list is
        // issued.
        if (!deleteIds.isEmpty()) {
            DeleteServiceHelper.delete("mc_permit", new QFilter[]{
                    new QFilter("id", "in", deleteIds)
            });
        }

        // Every original row is collected here, deleted ones included. Their ids are not in the
        // requested lists, so removing them below has no effect.
        for (DynamicObject object : originData) {

            String entity = object.getString("entity");
            if ("mc_environment_entity".equals(entity)) {
                cIds.add(object.getLong("entityid"));
            } else if ("mc_tenants".equals(entity)) {
                tIds.add(object.getLong("entityid"));
            }
        }

        // This mutates the caller's list so that it keeps only the ids without a stored row. The
        // list must allow removal.
        clusterIds.removeAll(cIds);
        List<DynamicObject> saveData = new ArrayList<>(toPermSaveObject(userId, "mc_environment_entity", clusterIds));

        tenantIds.removeAll(tIds);
        saveData.addAll(toPermSaveObject(userId, "mc_tenants", tenantIds));
        return saveData;
    }

    /**
     * Builds one unsaved mc_permitdetail row per operation code, all tagged with the given entity
     * type.
     */
    private static List<DynamicObject> toPermDetailSaveObject(long userId, String entityName, List<String> ops) {
        List<DynamicObject> res = new ArrayList<>(ops.size());
        for (String op : ops) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("mc_permitdetail");
            object.set("userid", userId);
            object.set("entity", entityName);
            object.set("operationtype", op);
            res.add(object);
        }
        return res;
    }


    /**
     * Reconciles operation codes exactly as savePerm and getUpdatePerm reconcile ids, but compares
     * the operationtype strings. A stored code is kept when it appears in either requested list.
     */
    private static void savePermDetail(long userId, List<String> clusterOps, List<String> tenantOps) {
        DynamicObject[] load = BusinessDataServiceHelper.load("mc_permitdetail",
                EntityUtils.getAllFieldStr(PermitDetailEntity.class),
                new QFilter[]{
                        new QFilter("userid", "=",
                                userId)});

        List<DynamicObject> saveData = new ArrayList<>();
        if (ArrayUtils.isEmpty(load)) {
            saveData.addAll(toPermDetailSaveObject(userId, "mc_environment_entity", clusterOps));
            saveData.addAll(toPermDetailSaveObject(userId, "mc_tenants", tenantOps));
        } else {

            List<String> cOps = new ArrayList<>();
            List<String> tOps = new ArrayList<>();

            List<Long> deleteIds = Arrays.stream(load)
                    .filter(o -> !clusterOps.contains(o.getString("operationtype")))
                    .filter(o -> !tenantOps.contains(o.getString("operationtype")))
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList());

            if (!deleteIds.isEmpty()) {
                DeleteServiceHelper.delete("mc_permitdetail", new QFilter[]{
                        new QFilter("id", "in", deleteIds)
                });
            }

            for (DynamicObject object : load) {
                String entity = object.getString("entity");
                if ("mc_environment_entity".equals(entity)) {
                    cOps.add(object.getString("operationtype"));
                } else if ("mc_tenants".equals(entity)) {
                    tOps.add(object.getString("operationtype"));
                }
            }
            // As in getUpdatePerm, this strips codes that already have rows from the caller's
            // list, so only new codes are inserted.
            clusterOps.removeAll(cOps);
            saveData.addAll(toPermDetailSaveObject(userId, "mc_environment_entity", clusterOps));

            tenantOps.removeAll(tOps);
            saveData.addAll(toPermDetailSaveObject(userId, "mc_tenants", tenantOps));
        }

        if (!saveData.isEmpty()) {
            SaveServiceHelper.save(saveData.toArray(new DynamicObject[0]));
        }

        // This runs after the save so that the next loadPermDetailFromCache reads the updated
        // rows.
        PermCacheMrg.clearPermDetail(userId);
    }


    /**
     * Reads the cluster ids straight from the database, bypassing the cache. A user with no rows
     * gets an empty list, never null.
     */
    public static List<Long> loadCusterPerm(long userId) {
        List<Long> res = new ArrayList<>(0);
        DynamicObjectCollection query = QueryServiceHelper.query("mc_permit",
                "entityid",
                new QFilter[]{new QFilter("userid", "=", userId)
                        .and(new QFilter("entity", "=", "mc_environment_entity"))});
        if (CollectionUtils.isNotEmpty(query)) {
            return query.stream().map(o -> o.getLong("entityid")).collect(Collectors.toList());
        }
        return res;
    }

    /**
     * This is the tenant counterpart of loadCusterPerm: it reads the database directly and returns
     * an empty list when there are no rows.
     */
    public static List<Long> loadTenantPerm(long userId) {
        List<Long> res = new ArrayList<>(0);
        DynamicObjectCollection query = QueryServiceHelper.query("mc_permit",
                "entityid",
                new QFilter[]{new QFilter("userid", "=", userId)
                        .and(new QFilter("entity", "=", "mc_tenants"))});
        if (CollectionUtils.isNotEmpty(query)) {
            return query.stream().map(o -> o.getLong("entityid")).collect(Collectors.toList());
        }
        return res;
    }

    /**
     * Returns the user's operation codes of both entity types in a single list, without separating
     * cluster codes from tenant codes.
     */
    public static List<String> loadPermDetail(long userId) {
        List<String> res = new ArrayList<>(0);
        DynamicObjectCollection query = QueryServiceHelper.query("mc_permitdetail",
                "operationtype",
                new QFilter[]{new QFilter("userid", "=", userId)});
        if (CollectionUtils.isNotEmpty(query)) {
            return query.stream().map(o -> o.getString("operationtype")).collect(Collectors.toList());
        }
        return res;
    }

    /**
     * Returns only entityid and entity, the two fields that loadPermFromCache needs to split the
     * ids by type.
     */
    public static DynamicObjectCollection loadPerm(long userId) {
        String selectFiled = "entityid,entity";
        return QueryServiceHelper.query("mc_permit",
                selectFiled,
                new QFilter[]{new QFilter("userid", "=", userId)});
    }

    /**
     * Serves the user's ids from the cache when possible. An empty cached map counts as a miss and
     * triggers a database reload. The cached map holds JSON arrays under perm_cluster and
     * perm_tenant. For example, cluster rows 1 and 2 with no tenant rows give "[1,2]" and "[]".
     */
    public static Map<String, String> loadPermFromCache(long userId) {
        Map<String, String> perm = PermCacheMrg.getPerm(userId);
        if (perm != null && !perm.isEmpty()) {
            return perm;
        }
        Map<String, String> res = new HashMap<>();
        DynamicObjectCollection permCol = loadPerm(userId);
        List<Long> cIds = new ArrayList<>();
        List<Long> tIds = new ArrayList<>();

        for (DynamicObject object : permCol) {
            String entity = object.getString("entity");
            long entityId = object.getLong("entityid");

            if ("mc_environment_entity".equals(entity)) {
                cIds.add(entityId);
            } else if ("mc_tenants".equals(entity)) {
                tIds.add(entityId);
            }
        }
        // Both keys are always written, even as empty arrays, so getClusterPerm and getTenantPerm
        // always find their key after a miss.
        res.put("perm_cluster", JSON.toJSONString(cIds));
        res.put("perm_tenant", JSON.toJSONString(tIds));
        PermCacheMrg.setPerm(userId, res);
        return res;
    }

    /**
     * Decodes the cached JSON array back into ids, so the result follows the cache contents rather
     * than a direct query.
     */
    public static List<Long> getClusterPerm(long userId) {
        String permCluster = loadPermFromCache(userId).get("perm_cluster");
        return JSON.parseArray(permCluster, Long.class);
    }

    public static List<Long> getTenantPerm(long userId) {
        String permTenant = loadPermFromCache(userId).get("perm_tenant");
        return JSON.parseArray(permTenant, Long.class);
    }

    /**
     * Tenant operations are told apart only by the "tenant" prefix on the code string. The entity
     * column stored with each row plays no part in this filter.
     */
    public static List<String> getTenantPermDetail(long userId) {
        List<String> list = loadPermDetailFromCache(userId);
        return list.stream().filter(s -> s.startsWith("tenant")).collect(Collectors.toList());
    }

    /**
     * Cluster operations are selected by the "cluster" prefix on the code string.
     */
    public static List<String> getClusterPermDetail(long userId) {
        List<String> list = loadPermDetailFromCache(userId);
        return list.stream().filter(s -> s.startsWith("cluster")).collect(Collectors.toList());
    }

    /**
     * An empty result is not cached, so a user without operation codes reaches the database on
     * every call.
     */
    public static List<String> loadPermDetailFromCache(long userId) {
        List<String> permDetail = PermCacheMrg.getPermDetail(userId);
        if (!permDetail.isEmpty()) {
            return permDetail;
        }
        List<String> res = loadPermDetail(userId);
        if (!res.isEmpty()) {
            PermCacheMrg.setPermDetail(userId, res);
        }
        return res;
    }

    /**
     * user whether has specific permission
     *
     * @param userId     userId
     * @param entity     entity
     * @param permitType permit type
     * @return true for with permission, false on there is no such permission
     */
    public static boolean match(long userId, String entity, String permitType) {
        // The check passes only when permitType exactly equals one of the user's cached operation
        // codes, whether that code is a cluster code or a tenant code.
        List<String> list = loadPermDetailFromCache(userId);
        return list.stream().anyMatch(s -> s.equals(permitType));
    }

    /**
     * Clean tenants permission
     * @param tenantIds tenant's ids
     */
    public static void cleanTenantPerm(List<Long> tenantIds) {
        // A null or empty list returns early, so the delete never runs with an empty id list.
        if (tenantIds == null || tenantIds.isEmpty()) {
            return;
        }
        // This removes the tenant rows of every user, not just one user.
        DeleteServiceHelper.delete("mc_permit", new QFilter[]{
                new QFilter("entity", "=", "mc_tenants").and(
                        new QFilter("entityid", "in", tenantIds)
                )
        });

    }

    /**
     * Clean cluster permission
     * @param clusterIds cluster's ids
     */
    public static void cleanClusterPerm(List<Long> clusterIds) {
        if (clusterIds == null || clusterIds.isEmpty()) {
            return;
        }

        // The tenant ids are looked up before anything is deleted, so grants on tenants under
        // these clusters can be removed as well.
        Long[] longs = clusterIds.toArray(new Long[0]);
        List<Long> tenantIds = TenantService.getTenantIds(longs);

        DeleteServiceHelper.delete("mc_permit", new QFilter[]{
                new QFilter("entity", "=", "mc_environment_entity").and(
                        new QFilter("entityid", "in", clusterIds)
                )
        });

        cleanTenantPerm(tenantIds);
        // Every cache is cleared, because the deletes above can affect any number of users.
        PermCacheMrg.clearAllCache();
    }


}
