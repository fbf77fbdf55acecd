/*
 * Wraps one shared distributed cache region for management-console permissions: each user's
 * permission map sits under one per-user key and the permission detail list under a second
 * per-user key, while the generic get and put helpers reach the same region by raw key. Every
 * write passes the same expiry constant. Clearing a user removes the cluster and tenant entries
 * and the whole detail list, then empties the data-entity cache of the mc_user type; clearAllCache
 * does this for the IDs UserService returns.
 */
package kd.bos.mc.permit.cache;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mc.service.UserService;
import kd.bos.orm.datamanager.DataEntityCacheManager;

/**
 * 权限缓存管理器
 */
@SuppressWarnings("unchecked")
public class PermCacheMrg {

    private static final String MC_PERMISSION = "MC_PERMISSION";

    /**
     * Expiry passed on every put and addList call in this class.
     */
    private static final int DEFAULT_EXPIRE_TIME = 86400;

    /**
     * Created once when the class loads; every method below reads and writes this single region.
     */
    private static DistributeSessionlessCache CACHE = // 分布式缓存
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(MC_PERMISSION);

    private static final String PRE_PERM = "perm_entity_";

    /**
     * The detail prefix begins with the map prefix text, but keys stay distinct because the user
     * ID follows: user 7 gives perm_entity_7 and perm_entity_detail_7.
     */
    private static final String PRE_PERM_DETAIL = "perm_entity_detail_";

    /**
     * The two field names that clearPerm removes from a user's permission map.
     */
    public static final String KEY_CLUSTER_PERM = "perm_cluster";

    public static final String KEY_TENANT_PERM = "perm_tenant";

    public static String getPermKey(long userId) {
        return PRE_PERM + userId;
    }

    public static String getPermDetailKey(long userId) {
        return PRE_PERM_DETAIL + userId;
    }

    public static Map<String, String> getPerm(long userId) {
        return getAll(getPermKey(userId));
    }

    /**
     * 缓存权限
     */
    public static void setPerm(long userId, Map<String, String> perms) {
        CACHE.put(getPermKey(userId), perms, DEFAULT_EXPIRE_TIME);
    }

    public static void clearPerm(long userId) {
        CACHE.remove(getPermKey(userId), new String[] {KEY_CLUSTER_PERM, KEY_TENANT_PERM});
    }

    public static List<String> getPermDetail(long userId) {
        return getList(getPermDetailKey(userId));
    }

    /**
     * 缓存权限明细
     */
    public static void setPermDetail(long userId, List<String> permDetailList) {
        // The list is handed to addList as a String array, with the same expiry as the permission
        // map.
        CACHE.addList(getPermDetailKey(userId), permDetailList.toArray(new String[0]), DEFAULT_EXPIRE_TIME);
    }

    public static void clearPermDetail(long userId) {
        String key = getPermDetailKey(userId);
        // Reads the current length first and removes from index 0 up to it, so the call covers
        // whatever entries the list holds at that moment.
        CACHE.removeListObjects(key, 0, CACHE.getListLength(key));
    }

    /**
     * Per-user entries are cleared first, then the mc_user entity cache once after the loop; an
     * empty ID list still clears the entity cache.
     */
    public static void clearPermCache(List<Long> userIds) {
        // 清除单个用户缓存
        for ( Long userId : userIds ) {
            clearPerm(userId);
            clearPermDetail(userId);
        }
        // 清除用户实体缓存
        clearDataEntityCache("mc_user");
    }

    /**
     * 清除实体缓存
     *
     * @param entityName 实体名称
     */
    public static void clearDataEntityCache(String entityName) {
        // Builds a cache manager for the entity's metadata type and drops the cached data of that
        // type.
        DataEntityCacheManager cacheManager =
                new DataEntityCacheManager(EntityMetadataCache.getDataEntityType(entityName));
        cacheManager.removeByDt();
    }

    public static void clearAllCache() {
        clearPermCache(UserService.getUserIds());
    }

    /**
     * This form reads one field from the map stored under type; the one-argument get reads a plain
     * value stored under a key.
     */
    public static String get(String type, String key) {
        return CACHE.get(type, key);
    }

    public static void put(String type, String key, String value) {
        CACHE.put(type, key, value, DEFAULT_EXPIRE_TIME);
    }

    public static void put(String type, Map<String, String> values) {
        CACHE.put(type, values, DEFAULT_EXPIRE_TIME);
    }

    public static void put(String key, String value) {
        CACHE.put(key, value, DEFAULT_EXPIRE_TIME);
    }

    public static String get(String key) {
        return CACHE.get(key);
    }

    public static Map<String, String> getAll(String key) {
        return CACHE.getAll(key);
    }

    public static List<String> getList(String key) {
        // Wraps the cached array in a fixed-size list backed by that array.
        return Arrays.asList(CACHE.getList(key));
    }
}
