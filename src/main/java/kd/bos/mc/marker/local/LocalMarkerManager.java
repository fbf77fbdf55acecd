/*
 * Stores LocalMarker instances by key in one local memory cache, the mc_region/basedata region.
 * Markers therefore exist only inside this process.
 */
package kd.bos.mc.marker.local;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;

/**
 * 本地标记管理器
 */
public class LocalMarkerManager {

    private static final LocalMemoryCache CACHE;

    static {
        CacheConfigInfo localConfig = new CacheConfigInfo();
        localConfig.setMaxItemSize(1000);
        localConfig.setTimeout(Integer.MAX_VALUE);
        CACHE = CacheFactory.getCommonCacheFactory()
                .$getOrCreateLocalMemoryCache("mc_region", "basedata", localConfig);
    }

    public static LocalMarker get(String key) {
        // Returns null when nothing is stored under the key, which Markers treats as the signal to
        // create a marker.
        return (LocalMarker) CACHE.get(key);
    }

    public static void set(String key, LocalMarker localMarker) {
        CACHE.put(key, localMarker);
    }

    public static void del(String key) {
        CACHE.remove(new String[]{key});
    }
}
