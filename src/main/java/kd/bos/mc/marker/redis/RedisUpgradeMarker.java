/*
 * Tracks upgrade holders as members of a distributed set kept under one key in the MC_REDIS_MARKER
 * cache. acquire adds an id, release removes it, holdsLock scans the members, and forceRelease
 * deletes the whole key. When containInstance is true, each member carries the current instance id
 * as a ":" suffix. getUniqueIds can then keep only holders whose instance still appears among the
 * listed services, and return their ids without the suffix.
 */
package kd.bos.mc.marker.redis;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.instance.Instance;
import kd.bos.mc.marker.UpgradeMarker;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;

/**
 * 市场升级锁
 *
 *
 */
public class RedisUpgradeMarker implements UpgradeMarker {
    private static final String MC_REDIS_MARKER = "MC_REDIS_MARKER";
    public static final String MC_UPGRADE_NEV_KEY = "MC_UPGRADE_NEV_KEY";
    public static final String MC_UPGRADE_VALIDATE_KEY = "MC_UPGRADE_VALIDATE_KEY";
    public static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(MC_REDIS_MARKER);
    protected static final int DEFAULT_EXPIRE_TIME = 43200;

    private final String key;
    private final boolean containInstance;

    public RedisUpgradeMarker(String key) {
        this.key = key;
        this.containInstance = true;
    }

    public RedisUpgradeMarker(String key, boolean containInstance) {
        this.key = key;
        this.containInstance = containInstance;
    }

    @Override
    public boolean acquire(String uniqueId) throws Exception {
        // Returns true on every call. Adding a member already present leaves the set unchanged,
        // and each call passes DEFAULT_EXPIRE_TIME with the key.
        CACHE.addToSet(key, new String[]{getUniqueKey(uniqueId)}, DEFAULT_EXPIRE_TIME);
        return true;
    }

    @Override
    public boolean holdsLock(String uniqueId) {
        for (String value : CACHE.getSetValues(key)) {
            // Compares against the id in stored form. With containInstance true, a holder matches
            // only when checked from the instance that acquired it.
            if (value.equals(getUniqueKey(uniqueId))) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void release(String uniqueId) {
        // Removes only this instance's form of the id. Entries added by other instances stay until
        // they are released there or forceRelease runs.
        CACHE.removeSetValues(key, new String[]{getUniqueKey(uniqueId)});
    }

    @Override
    public void forceRelease() {
        CACHE.remove(key);
    }

    @Override
    public Set<String> getUniqueIds() {
        if (!this.containInstance) {
            return Arrays.stream(CACHE.getSetValues(key)).collect(Collectors.toSet());
        }
        Set<String> instanceIds = (Set<String>) ServiceInfoFactory.get()
                .getServiceList()
                .stream()
                .map(ServiceInfo::getInstanceId)
                .collect(Collectors.toSet());
        Set<String> result = new HashSet<>(4);
        for (String instanceUniqueKey : CACHE.getSetValues(key)) {
            // A member such as job1:inst7 splits into job1 and inst7. A member whose id or
            // instance id contains a ":" yields more than two parts and is skipped.
            String[] split = instanceUniqueKey.split(":");
            if (split.length == 2) {
                if (instanceIds.contains(split[1])) {
                    result.add(split[0]);
                }
            }
        }
        return result;
    }

    private String getUniqueKey(String uniqueId) {
        return this.containInstance
                ? uniqueId + ":" + Instance.getInstanceId()
                : uniqueId;
    }
}
