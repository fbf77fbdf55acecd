/*
 * Counting marker kept in a shared distributed cache, so cluster instances see one count per key.
 * acquire and release read and rewrite the count under a distributed lock named after the key plus
 * ":lock". holdsLock and forceRelease act without that lock.
 */
package kd.bos.mc.marker.redis;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.mc.marker.Marker;

/**
 * 分布式计数标记锁（Redis），集群多实例共享，见本地实现 {@link kd.bos.mc.marker.local.LocalMarker}
 */
public abstract class RedisMarker implements Marker {

    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("MC_REDIS_MARKER");

    protected final String envNum;

    protected RedisMarker(String envNum) {
        this.envNum = envNum;
    }

    public abstract String getKey();

    /**
     * 锁的过期时间（秒）
     */
    public abstract int getExpireTime();

    @Override
    public boolean acquire() throws Exception {
        try (DLock lock = DLock.create(getKey() + ":lock")) {
            lock.lock();
            // The read-modify-write happens under the lock, and each put resets the expiry; for
            // example, two acquires store "2".
            CACHE.put(getKey(), String.valueOf(count() + 1), getExpireTime());
            return true;
        }
    }

    @Override
    public boolean holdsLock() {
        return count() > 0;
    }

    @Override
    public void release() {
        try (DLock lock = DLock.create(getKey() + ":lock")) {
            lock.lock();
            int count = count();
            // From 2 the count goes to 1; at 1 or 0 the entry is removed, so a zero count is never
            // stored.
            if (count > 1) {
                CACHE.put(getKey(), String.valueOf(count - 1), getExpireTime());
            } else {
                CACHE.remove(getKey());
            }
        }
    }

    @Override
    public void forceRelease() {
        CACHE.remove(getKey());
    }

    private int count() {
        String count = CACHE.get(getKey());
        // A missing or blank entry counts as zero; a non-numeric value makes parseInt throw
        // NumberFormatException.
        return StringUtils.isBlank(count) ? 0 : Integer.parseInt(count);
    }
}
