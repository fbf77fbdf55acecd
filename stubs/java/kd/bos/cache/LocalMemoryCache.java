/*
 * Stand-in for the host's kd.bos.cache.LocalMemoryCache: an in-JVM object cache with an item lifetime
 * and a size bound (the oldest item goes first).
 */
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {

    private final long lifetimeMillis;
    private final Map<String, Object[]> items;

    LocalMemoryCache(CacheConfigInfo config) {
        this.lifetimeMillis = config.getTimeout() * 1000L;
        int max = config.getMaxItemSize();
        this.items = new LinkedHashMap<String, Object[]>() {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                return size() > max;
            }
        };
    }

    public synchronized Object get(String key) {
        Object[] item = items.get(key);
        if (item == null) {
            return null;
        }
        if ((long) item[1] < System.currentTimeMillis()) {
            items.remove(key);
            return null;
        }
        return item[0];
    }

    public synchronized void put(String key, Object value) {
        items.remove(key);
        items.put(key, new Object[]{value, System.currentTimeMillis() + lifetimeMillis});
    }

    public synchronized void remove(String... keys) {
        for (String key : keys) {
            items.remove(key);
        }
    }
}
