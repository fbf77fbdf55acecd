/*
 * Stand-in for the host's kd.bos.login.CacheLoginData: login data kept in the distributed cache (region
 * "login_data", one hash per type), e.g. the session id of a user's login under its cache key.
 */
package kd.bos.login;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class CacheLoginData {

    private static final DistributeSessionlessCache CACHE =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("login_data");

    private CacheLoginData() {
    }

    public static String getAttribute(String type, String key) {
        return CACHE.get(type, key);
    }

    public static void setAttribute(String type, String key, String value) {
        CACHE.put(type, key, value, 86400);
    }
}
