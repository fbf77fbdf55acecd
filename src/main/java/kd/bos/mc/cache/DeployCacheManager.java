/*
 * Caches route and database connection records in a static map, loading each set on first request
 * and keeping it until clearCache empties the map. computeIfAbsent ensures concurrent first
 * requests load a given key once.
 */
package kd.bos.mc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.entity.DbConnectionEntity;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 发布用的基础数据缓存（路由标识、数据库连接）：首次使用时加载，集群发布前清空
 */
public class DeployCacheManager {

    private static final String ROUTE_ENTITY = "routekey_entity";

    private static final Map<String, DynamicObject[]> CACHE = new ConcurrentHashMap<>(4);

    public static DynamicObject[] getAllRoute() {
        return CACHE.computeIfAbsent(ROUTE_ENTITY, k -> BusinessDataServiceHelper.load(k, "id,dbkey,routekey", null));
    }

    public static DynamicObject[] getAllDbConnection() {
        return CACHE.computeIfAbsent(DbConnectionEntity.ENTITY_NAME, k -> BusinessDataServiceHelper.load(k,
                EntityUtils.getAllFieldStr(DbConnectionEntity.class), null));
    }

    /**
     * After clearing, the next get on each key reloads its records from the data service.
     */
    public static void clearCache() {
        CACHE.clear();
    }
}
